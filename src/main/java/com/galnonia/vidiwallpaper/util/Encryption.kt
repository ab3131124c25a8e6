/*
 * Reversibly scrambles a string by XOR with a repeating salt and wraps the result in Base64.
 * decrypt undoes encrypt when given the same salt.
 */
package com.galnonia.vidiwallpaper.util

import android.util.Base64
import kotlin.text.Charsets.UTF_8

class Encryption {

    companion object {
        fun encrypt(message: String, salt: String): String {
            val xorResult = xor(message, salt)
            // Base64.DEFAULT inserts line breaks into long output, and decode accepts them again.
            val encoded = Base64.encode(xorResult.toByteArray(UTF_8), Base64.DEFAULT)
            return String(encoded, UTF_8)
        }
        fun decrypt(message: String, salt: String): String {
            val base64Bytes = Base64.decode(message, Base64.DEFAULT)
            val encrypted = String(base64Bytes, UTF_8)
            return xor(encrypted, salt)
        }

        private fun xor(message: String, salt: String): String {
            val m = message.toCharArray()
            val ml = m.size
            val s = salt.toCharArray()
            val sl = s.size
            val res = CharArray(ml)
            for (i in 0..ml - 1) {
                // The salt repeats: with a 3-char salt, message index 4 uses salt index 1.
                // Applying xor twice with the same salt gives back the original chars.
                res[i] = (m[i].code xor (s[i % sl].code)).toChar()
            }

            return String(res)
        }
    }
}
