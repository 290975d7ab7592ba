package dev.sytavex.player.agent.identity

import dev.sytavex.schemas.EnrollmentResponse
import dev.sytavex.signing.Es256
import dev.sytavex.signing.RootKey
import dev.sytavex.signing.RootPolicy
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The one controller a build is pinned to: its URL, the MQTT broker it names,
 * the trust anchors its TLS sessions verify against, and the root keys its
 * key-sets are checked against.
 *
 * The value is all four or nothing: a build that sets only some of them
 * reads as [Built.Invalid].
 */
class PinnedController(
    val controllerUrl: String,
    val broker: EnrollmentResponse.BrokerAddress,
    val trustAnchors: List<X509Certificate>,
    val rootKeys: List<RootKey>,
) {
    /** SHA-256 of each anchor's DER, in lower-case hex. */
    val anchorsSha256: List<String> = trustAnchors.map { certificate ->
        MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString("") { "%02x".format(it) }
    }

    /** What a read of the four values can come to. */
    sealed class Built {
        /** Nothing is pinned. */
        data object None : Built()

        /** Some of the values are set, and they do not make a valid set. */
        data class Invalid(val reason: String) : Built()

        /** The whole set. */
        class Ok(val controller: PinnedController) : Built()
    }

    companion object {
        /** A key in active use and a key in reserve. */
        const val ROOT_KEYS: Int = 2

        /**
         * Unknown keys are refused, so a root-key entry with an extra field makes the whole set
         * Invalid rather than being read partly.
         */
        private val json: Json = Json { ignoreUnknownKeys = false }
        private val HTTPS_ORIGIN = Regex("""^https://([A-Za-z0-9.-]+)(:([0-9]{1,5}))?$""")

        /** A DNS host name of at most 253 characters, with labels of at most 63. */
        private val HOST_NAME =
            Regex("""^(?=.{1,253}$)([A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?\.)+[A-Za-z]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$""")

        /**
         * Reads the four values the build carries.
         */
        fun parse(
            controllerUrl: String,
            brokerHost: String,
            brokerPort: Int,
            trustAnchorsPem: String,
            rootKeysJson: String,
        ): Built {
            // Only the four strings count toward "set". A build that sets only brokerPort still
            // reads as None, and setting any one string turns every missing value into Invalid.
            val any = controllerUrl.isNotEmpty() || brokerHost.isNotEmpty()
                || trustAnchorsPem.isNotEmpty() || rootKeysJson.isNotEmpty()
            if (!any) return Built.None
            fun invalid(reason: String) = Built.Invalid(reason)

            val origin = HTTPS_ORIGIN.matchEntire(controllerUrl)
                ?: return invalid("the device listener is not an https origin")
            if (!HOST_NAME.matches(origin.groupValues[1])) {
                return invalid("the device listener is not named by a host name")
            }
            // Five digits cannot overflow toInt. "99999" and "0" pass the pattern but fail the
            // range.
            origin.groupValues[3].takeIf { it.isNotEmpty() }?.let { port ->
                if (port.toInt() !in 1..65535) {
                    return invalid("the device listener's port is not a port")
                }
            }

            if (!HOST_NAME.matches(brokerHost)) {
                return invalid("the broker is not named by a host name")
            }
            if (brokerPort !in 1..65535) return invalid("the broker's port is not a port")

            val anchors = try { Pem.certificates(trustAnchorsPem) } catch (_: CertificateException) {
                return invalid("a trust anchor cannot be read")
            }
            if (anchors.isEmpty()) return invalid("there is no trust anchor")
            // basicConstraints is -1 for a certificate that is not a CA, so any leaf certificate
            // makes the set Invalid.
            if (anchors.any { it.basicConstraints < 0 }) {
                return invalid("a trust anchor is not a certificate authority")
            }

            // Either exception from decoding gets the same reason.
            val rootKeys = try {
                json.decodeFromString(ListSerializer(RootKey.serializer()), rootKeysJson)
            } catch (_: SerializationException) {
                return invalid("the root keys are not a list of {keyId, publicKey}")
            } catch (_: IllegalArgumentException) {
                return invalid("the root keys are not a list of {keyId, publicKey}")
            }
            if (rootKeys.size != ROOT_KEYS) {
                return invalid(
                    "there are ${rootKeys.size} root keys; a pinned build has " +
                        "$ROOT_KEYS, one in use and one in reserve",
                )
            }
            // Each key is checked on its own before the duplicate checks, so a malformed key is
            // reported by its id first.
            for (key in rootKeys) {
                if (key.keyId.isBlank()) return invalid("a root key has no key id")
                if (Es256.publicKeyFromJwk(key.publicKey) == null) {
                    return invalid("root key ${key.keyId} is not a P-256 public key")
                }
            }
            if (rootKeys.map { it.keyId }.toSet().size != rootKeys.size) {
                return invalid("the root keys repeat a key id")
            }
            // This catches one public key listed under two different ids.
            if (rootKeys.map { it.publicKey }.toSet().size != rootKeys.size) {
                return invalid("the root keys are the same key twice")
            }

            // Pinning to the release channel refuses development keys; name the one refused.
            try { RootPolicy.pin(RootPolicy.Channel.RELEASE, rootKeys) } catch (_: IllegalArgumentException) {
                // RootPolicy.pin refuses on the release channel; this names the first development
                // key in list order, and a refusal for another reason is reported as such.
                val development = rootKeys.firstOrNull { RootPolicy.isDevelopmentKeyId(it.keyId) }?.keyId
                    ?: return invalid("the root keys are refused for the release channel")
                return invalid("root key $development is a development key")
            }

            // The transport is always MQTTS, whatever the build sets.
            return Built.Ok(
                PinnedController(
                    controllerUrl = controllerUrl,
                    broker = EnrollmentResponse.BrokerAddress(
                        brokerHost,
                        brokerPort.toLong(),
                        EnrollmentResponse.BrokerAddress.Transport.MQTTS,
                    ),
                    trustAnchors = anchors,
                    rootKeys = rootKeys,
                ),
            )
        }
    }
}
