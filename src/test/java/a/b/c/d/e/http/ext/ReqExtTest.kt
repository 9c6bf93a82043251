/*
 * Tests the request-building helpers without a network. It covers URL rotation and assembly, the
 * params that reqFlag bits 2, 4 and 5 add or encode, and how fetchRequest maps method names to
 * OkHttp requests.
 */
package a.b.c.d.e.http.ext

import a.b.c.d.e.http.BXRequest
import android.util.Base64
import co.galrilor.android.commonlib.utils.MD5
import co.galrilor.android.test.login.LoginUtil
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReqExtTest {
    /**
     * Only the bit under study is set, so every other switch stays off; the params are always ac=x
     * and a=1.
     */
    private fun req(flag: Int) = BXRequest().apply { reqFlag = flag; paramMap = hashMapOf("ac" to "x", "a" to "1") }

    @Test
    fun switchUrlTurnsToTheNextUrlAndWrapsToTheFirst() {
        LoginUtil.setCacheValue("Url-url-main-list", """["http://one","http://two"]""")
        // With two cached addresses, three calls take index 0, then 1, then wrap back to 0, and
        // the last pick stays as the current URL.
        assertEquals(listOf("http://one", "http://two", "http://one"), List(3) { switchUrl(BXRequest()) })
        assertEquals("http://one", LoginUtil.getCacheValue("Url-url-main"))
    }

    @Test
    fun assemblyUrlTakesTheGivenUrlElseTheCachedOne() {
        assertEquals("http://given/sub", assemblyUrl(BXRequest().apply { url = "http://given"; subUrl = "/sub" }))
        LoginUtil.setCacheValue("Url-url-main", "http://cached")
        // Without a given url, the cached main URL is used and /request goes before the sub path.
        assertEquals("http://cached/request/sub", assemblyUrl(BXRequest().apply { subUrl = "/sub" }))
    }

    @Test
    fun flag4AddsTheCommonParams() {
        assertEquals(mapOf("net_type" to "wifi", "client_type" to "2", "edition" to "v9.9.9", "isHost" to "0", "ac" to "x", "a" to "1"),
            fetchHoldParam(req(0b1000), "wifi"))
        LoginUtil.setCacheValue("check-app-versionName", "v1.2.3")
        assertEquals("v1.2.3", fetchHoldParam(req(0b1000))["edition"])
    }

    @Test
    fun flag5AddsTheUserOnlyWhenAllOfItIsCached() {
        LoginUtil.setCacheValue("User-uid", "7")
        LoginUtil.setCacheValue("User-token", "t")
        assertEquals(mapOf("ac" to "x", "a" to "1"), fetchHoldParam(req(0b10000)))
        LoginUtil.setCacheValue("User-session_key", "s")
        assertEquals(mapOf("uid" to "7", "token" to "t", "sessionkey" to "s", "ac" to "x", "a" to "1"), fetchHoldParam(req(0b10000)))
    }

    @Test
    fun flag2Mode1XorsTheParamsIntoOneP() {
        val p = fetchHoldParam(req(0b10))
        assertEquals(setOf("p"), p.keys)
        val k = "XOR_KEY_PLACEHOLDER".toByteArray()
        // Undoes the XOR by applying the same repeating key to the Base64-decoded bytes, since XOR
        // is its own inverse.
        val b = Base64.decode(p["p"], Base64.NO_WRAP).mapIndexed { i, c -> (c.toInt() xor k[i % k.size].toInt()).toByte() }
        assertEquals(setOf("ac=x", "a=1"), String(b.toByteArray()).split("&").toSet())
    }

    @Test
    fun flag2Mode2SignsAndEncryptsTheParams() {
        LoginUtil.setCacheValue("Other-oss-encode_conf-mode", "2")
        val p = fetchHoldParam(req(0b10))
        assertEquals(setOf("p"), p.keys)
        val m = Gson().fromJson(AesUtils.deCrypt(p["p"]!!, "YOUR_AES_KEY_16B"), Map::class.java)
        val ts = m["Timestamp"] as String
        assertEquals(10, ts.length)
        // The expected Sign is the MD5 of the other keys in code-point order, joined as k=v with
        // &, with SignKey appended.
        assertEquals(mapOf("SignType" to "0", "Timestamp" to ts, "a" to "1", "ac" to "x",
            "Sign" to MD5.getMD5("SignType=0&Timestamp=$ts&a=1&ac=x&SignKey=SIGN_KEY_PLACEHOLDER")), m)
    }

    @Test
    fun fetchRequestBuildsEachMethodAndNoneForAnUnknownOne() {
        val p = hashMapOf("a" to "1")
        val get = fetchRequest("http://h/x", "get", p, hashMapOf("H" to "v"), "t")!!
        assertEquals("GET http://h/x?a=1 v android t", "${get.method()} ${get.url()} ${get.header("H")} ${get.header("GALRILOR-UA")} ${get.tag()}")
        assertEquals(listOf("POST", "PUT", "DELETE"), listOf("Post", "PUT", "delete").map { fetchRequest("http://h", it, p, hashMapOf(), "")!!.method() })
        // The post body a=1 form-encodes to three bytes.
        assertEquals(3L, fetchRequest("http://h", "post", p, hashMapOf(), "")!!.body()!!.contentLength())
        // An unsupported method and an empty URL both give null, which execute reports as one
        // failure.
        assertNull(fetchRequest("http://h", "patch", p, hashMapOf(), ""))
        assertNull(fetchRequest("", "get", p, hashMapOf(), ""))
    }
}
