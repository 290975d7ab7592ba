package dev.sytavex.player.agent.kiosk

import android.os.UserManager

/**
 * The DevicePolicyManager user restrictions the kiosk asserts as device owner. Each blocks a
 * capability at the Device-Admin layer.
 *
 * Some restrictions hold only in a production build ([PRODUCTION_ONLY]); the rest hold in
 * every build ([ALWAYS]). [WITH_FENCE] belongs to the Configuration Fence.
 */
object KioskRestrictions {
    /** Restrictions that hold in EVERY build. */
    val ALWAYS = listOf(
        // Block rebooting into safe mode.
        UserManager.DISALLOW_SAFE_BOOT,
        // Block wiping the device to factory settings.
        UserManager.DISALLOW_FACTORY_RESET,
        // The kiosk runs single-user; no user may be added, removed or switched in.
        UserManager.DISALLOW_ADD_USER,
        UserManager.DISALLOW_REMOVE_USER,
        UserManager.DISALLOW_USER_SWITCH,
        // No physical external media.
        UserManager.DISALLOW_MOUNT_PHYSICAL_MEDIA,
        // No USB file transfer.
        UserManager.DISALLOW_USB_FILE_TRANSFER,
        // No overlay windows from apps.
        UserManager.DISALLOW_CREATE_WINDOWS,
        // No system error dialogs.
        UserManager.DISALLOW_SYSTEM_ERROR_DIALOGS,
        // No autofill.
        UserManager.DISALLOW_AUTOFILL,
        // No Wi-Fi Direct.
        UserManager.DISALLOW_WIFI_DIRECT,
        // No modifying apps in Settings (disable, force-stop, clear data).
        UserManager.DISALLOW_APPS_CONTROL,
        // No configuring user credentials.
        UserManager.DISALLOW_CONFIG_CREDENTIALS,
        // No adding or removing accounts.
        UserManager.DISALLOW_MODIFY_ACCOUNTS,
        // No Android Beam / outgoing NFC transfer.
        UserManager.DISALLOW_OUTGOING_BEAM,
        // No location sharing.
        UserManager.DISALLOW_SHARE_LOCATION,
        UserManager.DISALLOW_FUN,
    )

    /**
     * Restrictions asserted only in a production build: no debugging features, and no
     * installing or uninstalling apps. A development build does not assert these.
     */
    val PRODUCTION_ONLY = listOf(
        UserManager.DISALLOW_DEBUGGING_FEATURES,
        UserManager.DISALLOW_INSTALL_APPS,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY,
        UserManager.DISALLOW_UNINSTALL_APPS,
    )

    /**
     * Restrictions owned by the Configuration Fence ([FencePolicy.apply]/[FencePolicy.release]);
     * the kiosk's own cleanup never clears them.
     *  - no_config_vpn: no creating or modifying a VPN.
     */
    val WITH_FENCE = listOf(UserManager.DISALLOW_CONFIG_VPN)

    /** Every restriction the kiosk knows, the fenced ones included. */
    val ALL: List<String> = ALWAYS + PRODUCTION_ONLY + WITH_FENCE

    /** The restrictions a build of this type should hold (production adds [PRODUCTION_ONLY]). */
    fun wanted(development: Boolean): List<String> =
        if (development) ALWAYS else ALWAYS + PRODUCTION_ONLY

    /**
     * The shape of a Configuration Preset's user-restriction name: a leading "no_" followed by
     * 1 to 48 characters of [a-z_].
     */
    val PRESET_NAME: Regex = Regex("^no_[a-z_]{1,48}$")
}
