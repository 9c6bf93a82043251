/*
 * Base for the network tests. The JUnit rule gives each test a fresh mock server, and the callback
 * turns every result into one queued line such as "success o body". answer polls for that line,
 * and noMore checks that none follows.
 */
package a.b.c.d.e.http

import co.galrilor.android.test.login.LoginUtil
import com.google.gson.Gson
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertNull
import org.junit.Rule

/** A stand-in API server on loopback and a callback that queues what it gets. */
abstract class NetTest {
    @get:Rule
    val server = MockWebServer()
    val api get() = server.url("/api").toString()
    private val got = LinkedBlockingQueue<String>()

    val callBack = object : HttpCallBack.Stub() {
        override fun onSuccess(reqObj: String?, res: String?) = got.put("success $reqObj $res")
        override fun onFail(reqObj: String?, errorString: String?) = got.put("fail $reqObj $errorString")
        override fun on40000Page(reqObj: String?) = got.put("40000 $reqObj")
    }

    /**
     * Writes the address list as a JSON array into the login cache key that the request code
     * reads; no arguments gives an empty list.
     */
    fun urls(vararg u: String) = LoginUtil.setCacheValue("Url-url-main-list", Gson().toJson(u))

    fun respond(vararg body: String) = body.forEach { server.enqueue(MockResponse().setBody(it)) }

    fun status(code: Int, body: String): MockResponse = MockResponse().setResponseCode(code).setBody(body)

    fun answer(): String? = got.poll(10, TimeUnit.SECONDS)

    /**
     * Waits half a second so that a late extra callback is still caught.
     */
    fun noMore() = assertNull(got.poll(500, TimeUnit.MILLISECONDS))

    /** The address of a server that is gone: connections to it are refused. */
    fun refused() = MockWebServer().run { start(); url("/api").toString().also { shutdown() } }
}
