/*
 * Packs a short string into a 32-byte block, masks it with a per-day integer key and writes it as
 * 64 hex characters; DecodingSimpleUTF8 reverses this. The block holds a masked key word in bytes
 * 0–3, the UTF-8 length at byte 4, the text from byte 5 and random padding after it. Both
 * directions use little-endian word packing, so the two methods stay compatible only while the
 * layout and constant match.
 */
package com.solterio.libcamerafindstone.utils

import java.nio.charset.StandardCharsets
import java.util.Calendar
import java.util.Random

class EncodingUtils {
    companion object {
        fun EncodingSimpleUTF8(s:String): String {
            val encstr: String
            val enc = s.toByteArray()

            val encLen = enc.size

            // Four key bytes, one length byte and 27 text bytes fill all 32 bytes, so UTF-8 input
            // longer than 27 bytes returns an empty string.
            if (encLen > 31 - 4) {
                return ""
            }

            val dwEnc = ByteArray(32)

            // The key is the day of the month, 1 to 31, so only the low byte of each word is ever
            // changed.
            val mon = Calendar.getInstance().get(Calendar.DATE)

            intToBytes(mon).copyInto(dwEnc, 0, 0, 4)
            dwEnc[4] = encLen.toByte()
            enc.copyInto(dwEnc, 5, 0, encLen)

            val random = Random()
            // Random bytes fill the rest, so the same text gives different output on each call.
            for (i in (5+encLen) until 32) {
                dwEnc[i] = random.nextInt(256).toByte()
            }

            var key: Int = mon

            // Words 1 to 7 cover bytes 4–31, including the length byte; with key 5, bytes 4, 8, …,
            // 28 are XORed with 5 and the others are unchanged.
            for (i in 1 until 8) {
                intToBytes(bytesToInt(dwEnc, i * 4) xor key).copyInto(dwEnc, i * 4, 0, 4)
            }

            // Only the masked key is stored, so the decoder can recover the key by XORing with the
            // same constant.
            intToBytes(key xor 0x3cc908ab).copyInto(dwEnc, 0, 0, 4)
            // Each byte is printed as two lowercase hex digits, giving exactly the 64 characters
            // the decoder requires.
            encstr = String.format(
                "%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x" +
                "%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                dwEnc[0], dwEnc[1], dwEnc[2], dwEnc[3], dwEnc[4], dwEnc[5], dwEnc[6], dwEnc[7],
                dwEnc[8], dwEnc[9], dwEnc[10], dwEnc[11], dwEnc[12], dwEnc[13], dwEnc[14], dwEnc[15],
                dwEnc[16], dwEnc[17], dwEnc[18], dwEnc[19], dwEnc[20], dwEnc[21], dwEnc[22], dwEnc[23],
                dwEnc[24], dwEnc[25], dwEnc[26], dwEnc[27], dwEnc[28], dwEnc[29], dwEnc[30], dwEnc[31])

            return encstr
        }

        /**
         * Low byte first; bytesToInt reads the bytes back in the same order.
         */
        private fun intToBytes(value: Int): ByteArray {
            return byteArrayOf(
                (value and 0xFF).toByte(),
                ((value shr 8) and 0xFF).toByte(),
                ((value shr 16) and 0xFF).toByte(),
                ((value shr 24) and 0xFF).toByte()
            )
        }

        private fun bytesToInt(buf: ByteArray, offset: Int): Int {
            return (buf[offset].toInt() and 0xFF) or
                    ((buf[offset + 1].toInt() and 0xFF) shl 8) or
                    ((buf[offset + 2].toInt() and 0xFF) shl 16) or
                    ((buf[offset + 3].toInt() and 0xFF) shl 24)
        }

        fun DecodingSimpleUTF8(s: String): String {
            var decstr: String
            // Only full 64-character blocks are accepted; anything else returns an empty string.
            if (s.length != 64) {
                return ""
            }

            val dwEnc = ByteArray(32)
            for (i in 0 until 32) {
                // Two hex digits per byte, high nibble first.
                dwEnc[i]         = ((cvthexa(s[i * 2]) shl 4) + cvthexa(s[(i * 2) + 1])).toByte()
            }
            // Undoes the final XOR of the encoder.
            var key = ((dwEnc[0].toInt() and 0xFF)       or
                    ((dwEnc[1].toInt() and 0xFF) shl 8)  or
                    ((dwEnc[2].toInt() and 0xFF) shl 16) or
                    ((dwEnc[3].toInt() and 0xFF) shl 24)) xor 0x3cc908ab

            // XOR is its own inverse, so the same pass over words 1–7 restores the length byte and
            // the text.
            for (i in 1 until 8) {
                val num = (dwEnc[i * 4 + 0].toInt() and 0xFF) or
                        (dwEnc[i * 4 + 1].toInt() and 0xFF shl 8) or
                        (dwEnc[i * 4 + 2].toInt() and 0xFF shl 16) or
                        (dwEnc[i * 4 + 3].toInt() and 0xFF shl 24)

                val dec = num xor key

                dwEnc[(i * 4) + 0] = (dec and 0xFF).toByte()
                dwEnc[(i * 4) + 1] = ((dec shr 8) and 0xFF).toByte()
                dwEnc[(i * 4) + 2] = ((dec shr 16) and 0xFF).toByte()
                dwEnc[(i * 4) + 3] = ((dec shr 24) and 0xFF).toByte()
            }

            // A length byte over 27 asks for more bytes than follow offset 5, so the String
            // constructor throws and the catch returns an empty string.
            val declen = if (dwEnc[4].toInt() and 0xFF > 58) 58 else dwEnc[4].toInt() and 0xFF
            try {
                decstr = String(dwEnc, 5, declen, StandardCharsets.UTF_8)
            } catch (e: Exception) {
                e.printStackTrace()
                return ""
            }
            return decstr
        }

        /**
         * Accepts either case; any other character counts as 0 instead of failing.
         */
        private fun cvthexa(alpha: Char): Int {
            return when (alpha) {
                in '0'..'9' -> {
                    (alpha - '0')
                }
                in 'a'..'f' -> {
                    (alpha - 'a' + 10)
                }
                in 'A'..'F' -> {
                    (alpha - 'A' + 10)
                }
                else -> {
                    0
                }
            }
        }
    }
}
