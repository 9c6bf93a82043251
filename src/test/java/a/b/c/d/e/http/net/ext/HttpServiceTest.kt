/*
 * Sends requests through the IHttp binder that the application registers, and checks the parcel
 * round trip. It also checks how error statuses and HTML bodies map to success, resend or one
 * failure message, along with URL fallback, cancellation and dev-config login.
 */
package a.b.c.d.e.http.net.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.IHttp
import a.b.c.d.e.http.NetTest
import a.b.c.d.e.http.ext.OkExt
import a.b.c.d.e.http.net.devConf
import android.os.Parcel
import co.galrilor.android.test.login.LoginUtil
import com.qihoo360.replugin.RePlugin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpServiceTest : NetTest() {
    /**
     * The responses are queued before sending so the server answers in order; init runs last and
     * can override the defaults.
     */
    private fun call(vararg r: MockResponse, init: BXRequest.() -> Unit = {}) {
        r.forEach(server::enqueue)
        IHttp.Stub.asInterface(RePlugin.fetchBinder("a.b.c.d.e", "IHttp"))
            .callHttp(BXRequest().apply { obj = "o"; paramMap["ac"] = "getUser"; init() }, callBack)
    }

    @Before
    fun list() = urls(api)

    @Test
    fun answersThroughTheBinder() {
        call(status(200, "hi"))
        assertEquals("success o hi", answer())
        assertEquals("/api/request/getUser", server.takeRequest().path)
    }

    @Test
    fun aRequestCrossesTheParcelWhole() {
        val p = Parcel.obtain()
        BXRequest().apply { url = "u"; subUrl = "s"; urlTypeName = "t"; paramMap["a"] = "1"; headerMap["h"] = "2"; method = "get"; tag = "g"; obj = "o"; reqFlag = 3; currTryCount = 4; tryCount = 5 }.writeToParcel(p, 0)
        p.setDataPosition(0)
        val r = BXRequest.CREATOR.createFromParcel(p)
        // The fields appear in writeToParcel's order, so any mismatch between write order and read
        // order shows up here.
        assertEquals("u s t {a=1} {h=2} get g o 3 4 5", r.run { "$url $subUrl $urlTypeName $paramMap $headerMap $method $tag $obj $reqFlag $currTryCount $tryCount" })
    }

    @Test
    fun anErrorStatusWithAResultBodyIsStillASuccess() {
        call(status(400, """{"msg":1,"param":"","data":null}"""))
        assertEquals("""success o {"msg":1,"param":"","data":null}""", answer())
    }

    @Test
    fun htmlAndServerErrorsAreResentThenFailOnce() {
        // The HTML 404 and the two 5xx replies each cause a resend, so three requests end in a
        // single format-error failure.
        call(status(404, "<html>down</html>"), status(500, "x"), status(502, "x"))
        assertEquals("fail o 数据格式异常！", answer())
        noMore()
        assertEquals(3, server.requestCount)
    }

    @Test
    fun otherErrorStatusesFailAtOnce() {
        call(status(404, "gone"), status(200, "hi"))
        // A plain 404 fails at once with the connection message, and the queued 200 is never
        // fetched.
        assertEquals("fail o 网络连接失败，请检查网络！", answer())
        noMore()
        assertEquals(1, server.requestCount)
    }

    @Test
    fun aRefusedUrlGivesWayToTheNextAndIsHeardOnce() {
        urls(refused(), api)
        call(status(200, "hi"))
        assertEquals("success o hi", answer())
        noMore()
    }

    @Test
    fun aCanceledCallIsNotAnswered() {
        // NO_RESPONSE keeps the call open until cancelAll; after that, no callback may arrive.
        call(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.takeRequest()
        OkExt.kClient.dispatcher().cancelAll()
        noMore()
    }

    @Test
    fun aDevBuildLogsInAsTheDevConfigsUser() {
        // With the switch off, the first call sends no uid; the second queued response serves the
        // later call.
        call(status(200, "a"), status(200, "b")) { reqFlag = 0b10000; paramMap["vid"] = "v" }
        answer()
        assertFalse(server.takeRequest().body.readUtf8().contains("uid"))
        // This writes into the shared devConf object, and the finally block turns the switch back
        // off for other tests.
        mapOf("openUserSwitch" to "true", "User-uid" to "7", "User-token" to "t", "User-session_key" to "s").forEach { (k, v) -> devConf[k] = v }
        try {
            call { reqFlag = 0b10000; paramMap["vid"] = "v" }
            answer()
            assertEquals(setOf("ac=getUser", "vid=v", "uid=7", "token=t", "sessionkey=s"), server.takeRequest().body.readUtf8().split("&").toSet())
            // The dev user is also copied into the login cache.
            assertEquals("7", LoginUtil.getCacheValue("User-uid"))
        } finally {
            devConf["openUserSwitch"] = "false"
        }
    }
}
