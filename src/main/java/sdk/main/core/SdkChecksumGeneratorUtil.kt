/*
 * Builds a request checksum: a 23-character salt derived from date, device id, app key and app id
 * is appended to the JSON, the result is hashed with SHA-256, and nine fixed positions of the hex
 * digest are shifted with mc. salt feeds combinations of the h0 to h9 character folds into r,
 * which mixes four ints with z and picks one character from substitutionTable. There is no
 * randomness or shared mutable state, so the same inputs give the same checksum.
 */
package sdk.main.core

import java.security.MessageDigest

class SdkChecksumGeneratorUtil {
    companion object {

        fun checksum(json: String, date: String, deviceId: String, appKey: String, appId: String): String {
            // appId is passed as salt's packageName argument.
            val toHash = json + salt(date, deviceId, appKey, appId)
            // When hashing throws, the fixed text "checksum_calc_failed" is returned instead of a
            // digest.
            val hashedVal = toSha256Hash(toHash) ?: return "checksum_calc_failed"
            val stringBuffer = StringBuffer(hashedVal)
            // The digest has 64 hex characters, so every listed position, up to 55, is in range;
            // each character there is replaced in place by mc, e.g. a '9' at index 1 becomes 'b'.
            val indexes = arrayOf(1, 2, 3, 5, 8, 13, 21, 34, 55)

            for (index in indexes) {
                stringBuffer.replace(index, index + 1, mc(stringBuffer[index]))
            }
            return stringBuffer.toString()
        }

        /**
         * Holds 64 entries, matching the 0 to 63 range that r derives from a non-negative mixed
         * value.
         */
        private val substitutionTable = arrayOf(
            'v', 'N', 'p', 'B', '&', 'V', 'T', '^', 'z', '4', '(', 'j', '0', 'A', 'd', 'f',
            'i', 'c', 'g', 'K', 'u', 'a', '8', 'W', '9', '!', 'o', '2', 'q', 'e', 'P', 'r', '6', '7',
            't', '*', 'L', 's', 'y', 'Z', 'F', 'R', 'J', 'O', 'm', 'n', '1', 'S', 'b', 'w', 'x', '%',
            'D', 'E', 'h', 'U', 'M', '5', '@', '$', ')', 'Q', '#', '3'
        )

        /**
         * Starts at base and xors in the char code at each listed index; indexes at or past the
         * string's length are skipped, so short strings contribute fewer characters. Example:
         * h("ab", 0, [0, 1, 5]) = 0 xor 97 xor 98 = 3.
         */
        fun h(a: String, base: Int, indexes: Array<Int>): Int {
            return indexes.fold(base) { acc, index -> if (index < a.length) acc xor a[index].code else acc }
        }

        /**
         * h0 through h9 differ only in base and index list; each reduces chosen characters of its
         * input to one int.
         */
        fun h0(a: String) = h(
            a, 51,
            arrayOf(0, 1, 2, 7, 8, 11, 13, 15, 18, 19, 20, 24, 25, 26, 30, 31, 32, 38, 39)
        )

        fun h1(a: String) = h(
            a, 0,
            arrayOf(0, 1, 3, 5, 6, 10, 11, 15, 17, 32, 40)
        )

        fun h2(a: String) = h(
            a, 198,
            arrayOf(1, 4, 6, 8, 10, 13, 14, 15, 21, 25, 28, 30)
        )

        fun h3(a: String) = h(
            a, 144,
            arrayOf(2, 3, 5, 7, 8, 9, 11, 14, 16, 17, 22, 23, 26, 29, 30)
        )

        fun h4(a: String) = h(
            a, 39,
            arrayOf(0, 1, 2, 3, 4, 9, 12, 16, 19, 22, 23, 24)
        )

        fun h5(a: String) = h(
            a, 35,
            arrayOf(1, 4, 7, 9, 11, 13, 15, 16, 20, 21, 23, 30, 31, 35, 38)
        )

        fun h6(a: String) = h(
            a, 15,
            arrayOf(3, 4, 8, 9, 15, 16, 17, 21, 15, 17, 19, 22, 24, 25, 26, 32, 35, 37)
        )

        fun h7(a: String) = h(
            a, 247,
            arrayOf(0, 1, 2, 4, 5, 6, 7, 8, 9, 10, 13, 16, 18, 19)
        )

        fun h8(a: String) = h(
            a, 26,
            arrayOf(0, 10, 20, 30, 40, 50, 60, 70)
        )

        fun h9(a: String) = h(
            a, 75,
            arrayOf(2, 5, 6, 7, 10, 13, 16, 20, 31, 33, 37)
        )

        fun mc(ch: Char): String {
            // Advances a lowercase hex digit by two, wrapping around: 'e' becomes "0" and 'f'
            // becomes "1"; any other character becomes "0".
            return when (ch) {
                '0' -> "2"
                '1' -> "3"
                '2' -> "4"
                '3' -> "5"
                '4' -> "6"
                '5' -> "7"
                '6' -> "8"
                '7' -> "9"
                '8' -> "a"
                '9' -> "b"
                'a' -> "c"
                'b' -> "d"
                'c' -> "e"
                'd' -> "f"
                'e' -> "0"
                'f' -> "1"
                else -> "0"
            }
        }

        /**
         * Mixes four numbers into one (bit masks, shifts and xor)
         */
        fun z(a: Int, b: Int, c: Int, d: Int): Int {
            // Each term combines a masked left shift with an unsigned right shift of a
            // shifted-and-xored copy; Int shifts drop bits that move past either end.
            val mixedA = (a and 0x19999999).shl(18) xor
                    (a.shl(6) xor a).ushr(13)

            val mixedB = (b and 0x19999998).shl(2) xor
                    (b.shl(2) xor b).ushr(27)

            val mixedC = (c and 0x19999998).shl(7) xor
                    (c.shl(13) xor c).ushr(21)

            val mixedD = (d and 0x1999998c).shl(13) xor
                    (d.shl(3) xor d).ushr(12)

            return mixedA xor mixedB xor mixedC xor mixedD
        }

        fun r(a: Int, b: Int, c: Int, d: Int): Char {
            // Example: mixed = 200 gives 200 % 128 = 72, 72 ushr 1 = 36, and since 200 > 127, 36
            // xor 0x25 = 1; 200 is even, so the table index is 1.
            val mixed = z(a, b, c, d) % 256
            val low = ((mixed % 128) ushr 1).let { if (mixed > 127) it xor 0x25 else it }
            // Odd mixed values get a second xor before the lookup.
            val shifted = if (mixed % 2 == 1) low xor 0x3b else low
            return substitutionTable[shifted]
        }

        fun salt(date: String, deviceId: String, apiKey: String, packageName: String): String {
            val stringBuffer = StringBuffer()

            // i % 3 rotates over three formula sets: case 0 runs for i = 0, 3, ..., 21 (8
            // characters), case 1 for 1, 4, ..., 22 (8) and case 2 for 2, 5, ..., 20 (7), giving
            // 23 characters.
            for (i in 0 until 23) {
                when (i % 3) {
                    0 -> {
                        // The arguments mix h folds of all four inputs with i, so they change from
                        // position to position; Int products wrap silently on overflow.
                        stringBuffer.append(
                            r(
                                h1(deviceId) * i +
                                        h2(date) +
                                        h6(packageName),

                                h4(apiKey) * h8(date) +
                                        i,

                                h4(date) +
                                        h9(date) +
                                        h2(deviceId) +
                                        i *
                                        i,

                                h0(apiKey) *
                                        i *
                                        h7(deviceId) +
                                        h1(packageName) *
                                        134
                            )
                        )
                    }

                    // Same shape as case 0 with different folds and constants; at i = 1 the last
                    // argument is h0(deviceId) * h1(date) + 9.
                    1 -> {
                        stringBuffer.append(
                            r(
                                h5(date) +
                                        h8(deviceId) +
                                        h3(apiKey) +
                                        i,

                                h3(packageName) *
                                        2 +
                                        h7(packageName) *
                                        h4(apiKey) *
                                        i,

                                h6(packageName) *
                                        h1(deviceId) +
                                        h1(deviceId) +
                                        i *
                                        83,

                                h0(deviceId) *
                                        h1(date) +
                                        8 +
                                        i *
                                        i
                            )
                        )
                    }

                    2 -> {
                        // At i = 2 the second argument works out to h3(apiKey) * h9(date) * 6.
                        stringBuffer.append(
                            r(
                                h5(deviceId) *
                                        i *
                                        i +
                                        h6(apiKey) *
                                        h9(packageName),

                                h3(apiKey) *
                                        h9(date) * 3 * i,

                                h2(deviceId) *
                                        h0(packageName) +
                                        h4(apiKey) *
                                        i,

                                h9(apiKey) *
                                        h2(date) *
                                        h3(packageName) +
                                        i * i * i
                            )
                        )
                    }
                }
            }

            return stringBuffer.toString()
        }

        fun toSha256Hash(toHash: String): String? {
            // Hashes the UTF-8 bytes and renders each digest byte as two lowercase hex digits,
            // giving 64 characters; any exception yields null, which checksum turns into its
            // failure text.
            return try {
                val digest = MessageDigest.getInstance("SHA-256")
                val bytes = toHash.toByteArray(charset("UTF-8"))
                digest.update(bytes, 0, bytes.size)
                val sha256 = digest.digest()
                sha256.joinToString(separator = "") { "%02x".format(it) }
            } catch (e: Exception) {
                null
            }
        }
    }
}
