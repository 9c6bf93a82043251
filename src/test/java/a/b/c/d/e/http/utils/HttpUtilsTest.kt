/*
 * Tests HttpUtils.http, which sends locally or through a given binder and answers on the main
 * thread. It covers bean parsing, the time-based response cache and its keys, and showing a stale
 * entry first. It also checks how 40000 and failures reach the caller.
 */
package a.b.c.d.e.http.utils

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.IHttp
import a.b.c.d.e.http.NetTest
import a.b.c.d.e.http.bean.BaseStringResult
import a.b.c.d.e.http.bean.TimeCacheConf
import android.os.Looper
import co.galrilor.android.commonlib.utils.MD5
import co.galrilor.android.test.login.HttpCache
import co.galrilor.android.test.login.LoginUtil
import com.google.gson.Gson
import com.qihoo360.replugin.RePlugin
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HttpUtilsTest : NetTest() {
    private val got = ArrayList<Any>()
    private val binder get() = IHttp.Stub.asInterface(RePlugin.fetchBinder("a.b.c.d.e", "IHttp"))
    private val ok = """{"msg":0,"param":"","data":null}"""

    /** Sends through HttpUtils, then runs the main looper until n answers have arrived on it. */
    private inline fun <reified T : Any> send(n: Int, tc: TimeCacheConf = TimeCacheConf(), b: IHttp? = null, flag: Int = 0b11111): List<Any> {
        got.clear()
        // Each callback asserts that it runs on the main looper before it records, so an answer on
        // another thread fails the test.
        val main = { a: Any -> check(Looper.myLooper() == Looper.getMainLooper()); got.add(a) }
        HttpUtils.http<T>(tc, b, BXRequest().apply { reqFlag = flag; paramMap["ac"] = "list" }, { main(it) }, { main("fail $it") }, { main("40000 $it") })
        // Answers are posted to the main looper, so this idles it up to 200 times with 25 ms
        // pauses, about five seconds.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (got.size >= n) return got.toList(); Thread.sleep(25) }
        return got
    }

    private fun cached(key: String): String {
        // readJsonVal calls back before it returns, so s is already set here.
        var s = ""
        HttpCache.readJsonVal(key) { _, v -> s = v }
        return s
    }

    @Before
    fun list() = urls(api)

    @Test
    fun sendsAndAnswersOnTheMainThread() {
        respond(ok)
        assertEquals(listOf(ok), send<String>(1))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun parsesTheBodyIntoTheBeanOrFails() {
        respond("""{"msg":3,"param":"p","data":null}""", "not json")
        assertEquals("3 p", (send<BaseStringResult>(1)[0] as BaseStringResult).run { "$msg $param" })
        // Through the binder, "not json" cannot become a BaseStringResult, so the caller gets the
        // conversion failure.
        assertEquals(listOf("fail 数据格式转换异常！"), send<BaseStringResult>(1, b = binder))
    }

    @Test
    fun withoutTmsNoCacheIsReadAndOnlyAGivenKeyIsWritten() {
        HttpCache.writeJsonVal("k", "\"old\"")
        respond(ok, ok)
        assertEquals(listOf(ok), send<String>(1, TimeCacheConf(cKey = "k")))
        assertEquals(Gson().toJson(ok), cached("k"))
        send<String>(1)
        assertEquals(2, server.requestCount)
        // Only k and its time entry exist afterwards, so the keyless second call stored nothing.
        assertEquals(setOf("k", "k-time"), RuntimeEnvironment.getApplication().getSharedPreferences("http-cache", 0).all.keys)
    }

    @Test
    fun aMissIsWrittenUnderTheParamsAndUidThenAnsweredFromTheCache() {
        LoginUtil.setCacheValue("User-uid", "7")
        respond(ok)
        assertEquals(listOf(ok), send<String>(1, TimeCacheConf(60_000)))
        // The cache key is the MD5 of the params joined with & plus the uid, here ac=list&uid=7.
        assertEquals(Gson().toJson(ok), cached(MD5.getMD5("ac=list&uid=7")))
        assertEquals(listOf(ok), send<String>(1, TimeCacheConf(60_000)))
        // The second call is served from the fresh cache, so the server saw one request.
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aStaleCacheIsShownFirstOnlyWhenAsked() {
        respond(ok, ok)
        for (showFirst in listOf(true, false)) {
            HttpCache.writeJsonVal(MD5.getMD5("ac=list"), "\"old\"")
            // The pause makes the entry older than the 1 ms lifetime, so it counts as stale.
            Thread.sleep(5)
            val answers = if (showFirst) listOf("old", ok) else listOf(ok)
            assertEquals(answers, send<String>(answers.size, TimeCacheConf(1, showFirst), flag = 0b1111))
        }
    }

    @Test
    fun sendsThroughTheBinderWhenGivenAndEveryCallbackReachesTheCaller() {
        val logout = """{"msg":40000,"param":"","data":null}"""
        respond(logout, logout)
        server.enqueue(status(404, "gone"))
        // Locally, 40000 reaches its own callback; through the binder the same body arrives as a
        // plain success and the 404 as a failure.
        assertEquals(listOf("40000 登录超时，请重新登录！"), send<String>(1))
        assertEquals(listOf(logout), send<String>(1, b = binder))
        assertEquals(listOf("fail 网络连接失败，请检查网络！"), send<String>(1, b = binder))
    }
}
