// Stand-in for the common library's MD5 (outside code): lower-case hex MD5 of a string's UTF-8 bytes.
package co.galrilor.android.commonlib.utils

import java.security.MessageDigest

object MD5 {
    fun getMD5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
