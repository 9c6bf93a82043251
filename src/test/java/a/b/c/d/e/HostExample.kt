package a.b.c.d.e

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.HttpCallBack
import a.b.c.d.e.http.IHttp
import a.b.c.d.e.log.ILog
import co.galrilor.android.test.login.LoginUtil
import com.google.gson.Gson
import com.qihoo360.replugin.RePlugin
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The host's part, for the README's start (not run by the plain test command): Robolectric creates the
 * plug-in's Application from its manifest; this sends two requests through the IHttp binder and one log
 * through ILog, and prints what each callback got. The API server is a stand-in on loopback that answers
 * with the form fields it received as data.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val server = MockWebServer()
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(r: RecordedRequest): MockResponse {
                // Splits the form body into fields and URL-decodes each value, so the echoed data
                // shows what was sent.
                val fields = r.body.readUtf8().split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                return MockResponse().setBody(Gson().toJson(mapOf("msg" to 0, "param" to r.path, "data" to fields)))
            }
        })
        server.start()
        // The plug-in takes its base URLs from this cache key, so both requests go to the loopback
        // server.
        LoginUtil.setCacheValue("Url-url-main-list", Gson().toJson(listOf(server.url("/api").toString())))

        // One count per request; the ILog call is not waited for.
        val done = CountDownLatch(2)
        val callBack = object : HttpCallBack.Stub() {
            override fun onSuccess(reqObj: String?, res: String?) = println("$reqObj onSuccess: $res").also { done.countDown() }
            override fun onFail(reqObj: String?, errorString: String?) = println("$reqObj onFail: $errorString").also { done.countDown() }
            override fun on40000Page(reqObj: String?) = println("on40000Page: $reqObj").also { done.countDown() }
        }
        val http = IHttp.Stub.asInterface(RePlugin.fetchBinder("a.b.c.d.e", "IHttp"))
        // 0b11101 leaves bit 2 off, so these params arrive readable. The second request keeps
        // every flag, so its fields arrive as one encoded p.
        http.callHttp(BXRequest().apply { obj = "plain"; reqFlag = 0b11101; paramMap["ac"] = "getUser"; paramMap["id"] = "42" }, callBack)
        http.callHttp(BXRequest().apply { obj = "coded"; paramMap["ac"] = "getNews" }, callBack)
        ILog.Stub.asInterface(RePlugin.fetchBinder("a.b.c.d.e", "ILog")).upLog(2, "start", "example ran", null, null)
        println("upLog(2, \"start\", \"example ran\") sent")
        done.await(10, TimeUnit.SECONDS)
        server.shutdown()
    }
}
