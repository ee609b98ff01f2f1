/*
 * Checks that SdkChecksumGeneratorUtil.checksum of five strings gives 64 lowercase hex characters,
 * repeats for equal input, and changes whenever any one argument gets an x appended.
 */
package sdk.main.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SdkChecksumGeneratorUtilTest {
    private val input = arrayOf("{\"a\":1}", "2026-12-16", "device-1", "AQID", "ir.example.app")

    private fun checksum(vararg args: String) =
        SdkChecksumGeneratorUtil.checksum(args[0], args[1], args[2], args[3], args[4])

    @Test
    fun checksumIsStableHexAndChangesWithEveryInput() {
        val result = checksum(*input)
        assertEquals(64, result.length)
        assertTrue(result.all { it in '0'..'9' || it in 'a'..'f' })
        assertEquals(result, checksum(*input))
        for (i in input.indices) {
            // copyOf leaves input intact for the next round.
            val changed = input.copyOf().also { it[i] = it[i] + "x" }
            assertNotEquals("input $i", result, checksum(*changed))
        }
    }
}
