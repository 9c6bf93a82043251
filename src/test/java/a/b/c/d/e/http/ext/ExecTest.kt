/*
 * Drives exec end to end against the mock server and checks the effect of each result code: a
 * success body passed on, 40000 clearing the login, and 40020 and 45000 opening pages and storing
 * data. It also covers moving to the next URL on a refused connection and failing once when no URL
 * is left.
 */
package a.b.c.d.e.http.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.NetTest
import android.content.Intent
import co.galrilor.android.test.login.LoginUtil
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExecTest : NetTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * obj "o" makes the callback lines read "success o ...", and ac "getUser" is appended to the
     * request path.
     */
    private fun exec() = BXRequest().apply { obj = "o"; paramMap["ac"] = "getUser" }.exec(callBack)

    private fun started(): Intent {
        // The activity starts from a background callback, so this polls up to 100 times at 50 ms,
        // about five seconds.
        repeat(100) { shadowOf(app).nextStartedActivity?.let { return it }; Thread.sleep(50) }
        throw AssertionError("no activity started")
    }

    @Before
    fun list() = urls(api)

    @Test
    fun sendsTheBuiltRequestAndHandsOnTheAnswer() {
        respond("""{"msg":0,"param":"","data":{"a":"b"}}""")
        exec()
        assertEquals("""success o {"msg":0,"param":"","data":{"a":"b"}}""", answer())
        val r = server.takeRequest()
        assertEquals("POST /api/request/getUser android", "${r.method} ${r.path} ${r.getHeader("GALRILOR-UA")}")
        // The default flags include bit 2, so the params go out as one encoded p field.
        assertEquals("p=", r.body.readUtf8().take(2))
    }

    @Test
    fun msg40000EndsTheLogin() {
        LoginUtil.setCacheValue("User-token", "t")
        LoginUtil.setCacheValue("User-session_key", "s")
        respond("""{"msg":40000,"param":"","data":null}""")
        exec()
        assertEquals("40000 登录超时，请重新登录！", answer())
        // Concatenating the two values checks that both login entries were cleared.
        assertEquals("", LoginUtil.getCacheValue("User-token") + LoginUtil.getCacheValue("User-session_key"))
    }

    @Test
    fun msg40020OpensTheIpPage() {
        respond("""{"msg":40020,"param":"ip refused","data":{"a":"b"}}""")
        exec()
        assertEquals("fail o ip refused", answer())
        val i = started()
        assertEquals("a.b.c.d.e.ip.NotIpActivity", i.component!!.className)
        assertEquals("""{"a":"b"} plutin-check""", "${i.getStringExtra("data")} ${i.getStringExtra("come")}")
    }

    @Test
    fun msg45000SavesTheMaintenanceAndOpensItsPage() {
        respond("""{"msg":45000,"param":"","data":{"btime":"8:00","etime":"9:00","service_url":"http%3A%2F%2Fservice"}}""")
        exec()
        val i = started()
        assertEquals("co.galrilor.android.plugin.movable.anomaly.MaintainActivity", i.component!!.className)
        assertEquals("8:00 - 9:00", i.getStringExtra("data"))
        // service_url arrives URL-encoded and is stored decoded, with the start and end times,
        // both in the login cache and in the key-value table.
        assertEquals("http://service 9:00 8:00", listOf("System-service_url", "check-maintain-etime", "check-maintain-btime").joinToString(" ") { LoginUtil.getCacheValue(it) })
        val db = app.getSharedPreferences("db-key-value", 0)
        assertEquals("http://service 9:00 8:00", listOf("check-sysInfo-service_url", "check-maintain-etime", "check-maintain-btime").joinToString(" ") { db.getString(it, "")!! })
    }

    @Test
    fun aRefusedUrlIsDroppedForTheNext() {
        urls(refused(), api)
        respond("""{"msg":0,"param":"","data":null}""")
        exec()
        assertEquals("""success o {"msg":0,"param":"","data":null}""", answer())
        // After the refused first address, the working one is saved as the current main URL.
        assertEquals(api, LoginUtil.getCacheValue("Url-url-main"))
    }

    @Test
    fun anErrorStatusFailsAndWithoutFlag1A5xxMovesOnAndThePlainBodyIsTheAnswer() {
        server.enqueue(status(404, "gone"))
        exec()
        assertEquals("fail o ${ExtStr.err_1}", answer())
        // Two copies of the address allow a second try. With bit 1 off, the 500 HTML reply moves
        // on and the next plain body is the unparsed answer, for 3 requests counting the earlier
        // 404.
        urls(api, api)
        server.enqueue(status(500, "<html>down</html>"))
        respond("plain")
        BXRequest().apply { obj = "o"; reqFlag = 0b11110 }.exec(callBack)
        assertEquals("success o plain", answer())
        assertEquals(3, server.requestCount)
    }

    @Test
    fun failsOnceWhenThereIsNoUrlOrTriesAreSpent() {
        // An empty list leaves nothing to try, and two refused addresses use up the default two
        // tries; each case must report exactly one failure.
        urls()
        exec()
        assertEquals("fail o ${ExtStr.err_1}", answer())
        urls(refused(), refused())
        exec()
        assertEquals("fail o ${ExtStr.err_1}", answer())
        noMore()
    }
}
