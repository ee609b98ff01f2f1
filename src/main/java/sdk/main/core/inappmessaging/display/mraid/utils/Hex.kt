package sdk.main.core.inappmessaging.display.mraid.utils

internal object Hex {
    /**
     * "0aff" gives the bytes 0x0a, 0xff.
     */
    fun hexStringToByteArray(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
