/*
 * Encrypts strings with AES/CBC/PKCS5Padding and returns Base64 text, and decrypts such text back.
 * Both methods use the key string's bytes in the platform charset as the key and the IV.
 */
package a.b.c.d.e.http.ext

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object AesUtils {
    fun enCrypt(v:String,k:String):String{
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val sk = SecretKeySpec(k.toByteArray(), "AES")
        // Because the same bytes are the IV, the key must encode to exactly 16 bytes, or init
        // throws.
        val i = IvParameterSpec(k.toByteArray())
        c.init(Cipher.ENCRYPT_MODE, sk, i)
        return String(Base64.encode(c.doFinal(v.toByteArray()), Base64.DEFAULT))
    }
    fun deCrypt(v:String,k:String):String{
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val sk = SecretKeySpec(k.toByteArray(), "AES")
        val i = IvParameterSpec(k.toByteArray())
        c.init(Cipher.DECRYPT_MODE, sk, i)
        return String(c.doFinal(Base64.decode(v,Base64.DEFAULT)))
    }
}
