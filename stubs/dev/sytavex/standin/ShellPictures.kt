// STAND-IN helper for the Shell (the player app dev.sytavex.player.shell): the pictures it
// returns — screenshots (111), capture-buffer frames (112) and Live View frames (120). The real
// Shell encodes what is on its screen; the stand-in has no screen, so it draws a plain placeholder
// of the presentation (a colour band per active package) and encodes it for real (PNG / JPEG
// through javax.imageio), so the bytes are genuine images of the stated size.
package dev.sytavex.standin

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

internal object ShellPictures {
    init {
        // No temporary cache files for in-memory encoding.
        ImageIO.setUseCache(false)
    }

    /**
     * The placeholder frame: a background and a band whose colour comes from [seed] (the active
     * manifest hash, or null for "no presentation"); all black when capture is [blank].
     */
    fun draw(width: Int, height: Int, seed: String?, blank: Boolean): BufferedImage {
        val image = BufferedImage(width.coerceAtLeast(1), height.coerceAtLeast(1), BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        try {
            if (blank) {
                g.color = Color.BLACK
                g.fillRect(0, 0, image.width, image.height)
                return image
            }
            val hue = seed?.let { (it.take(6).toIntOrNull(16) ?: 0) / 16_777_216f } ?: 0f
            g.color = if (seed == null) Color(40, 44, 52) else Color.getHSBColor(hue, 0.45f, 0.35f)
            g.fillRect(0, 0, image.width, image.height)
            g.color = if (seed == null) Color(90, 94, 102) else Color.getHSBColor(hue, 0.6f, 0.85f)
            g.fillRect(image.width / 10, image.height * 2 / 5, image.width * 8 / 10, (image.height / 5).coerceAtLeast(1))
        } finally {
            g.dispose()
        }
        return image
    }

    fun png(image: BufferedImage): ByteArray = ByteArrayOutputStream().also {
        check(ImageIO.write(image, "png", it)) { "no PNG writer" }
    }.toByteArray()

    fun jpeg(image: BufferedImage, quality: Int): ByteArray {
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        try {
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = (quality.coerceIn(1, 100)) / 100f
            }
            val out = ByteArrayOutputStream()
            ImageIO.createImageOutputStream(out).use { stream ->
                writer.output = stream
                writer.write(null, IIOImage(image, null, null), param)
            }
            return out.toByteArray()
        } finally {
            writer.dispose()
        }
    }

    /** Scales [width]x[height] so that its longest side is at most [maxSide]. */
    fun fit(width: Int, height: Int, maxSide: Int): Pair<Int, Int> {
        val longest = maxOf(width, height)
        if (maxSide <= 0 || longest <= maxSide) return width to height
        val scale = maxSide.toDouble() / longest
        return maxOf(1, Math.round(width * scale).toInt()) to maxOf(1, Math.round(height * scale).toInt())
    }
}
