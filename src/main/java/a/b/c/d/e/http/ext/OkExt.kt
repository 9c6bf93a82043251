/*
 * Holds one shared OkHttp client and Gson, plus helpers for testing reqFlag bits, hashing,
 * encoding and reading address lists.
 */
package a.b.c.d.e.http.ext

import android.util.Base64
import co.galrilor.android.commonlib.utils.MD5
import com.google.gson.Gson
import java.net.URLDecoder
import okhttp3.OkHttpClient

object OkExt {
    val kClient = OkHttpClient()
    val kGson = Gson()

    /**
     * reqFlag 的第 i 位 (1..5) : 1 解析结果 , 2 参数加密 , 3 失败换地址重试 , 4 公共参数 , 5 用户参数
     */
    fun fetchReqFlag(flag: Int, i: Int) = (flag shr (i - 1)) and 1 == 1

    @JvmName("intFetchReqFlag")
    fun Int.fetchReqFlag(i: Int) = fetchReqFlag(this, i)

    fun String.md5(): String = MD5.getMD5(this)

    fun String.aesCode(k: String) = AesUtils.enCrypt(this, k)

    fun String.xorCode(k: String): String {
        val kb = k.toByteArray()
        // Byte i is XORed with key byte i % key length, so the key repeats; with a 3-byte key,
        // index 5 uses key byte 2.
        val b = toByteArray().mapIndexed { i, c -> (c.toInt() xor kb[i % kb.size].toInt()).toByte() }
        return Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP)
    }

    /** 地址列表 (json 数组) */
    fun String.addUrlsTo(list: ArrayList<String>) {
        list.addAll(kGson.fromJson(this, Array<String>::class.java))
    }

    /** 服务地址 */
    fun urlDecode(s: String): String = URLDecoder.decode(s, "UTF-8")
}
