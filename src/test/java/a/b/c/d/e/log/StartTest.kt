/*
 * Checks plug-in start-up in the Robolectric application. It also checks the log request builder:
 * its URL, tag, flags, fields and signature, and that levels above 4 build no request.
 */
package a.b.c.d.e.log

import a.b.c.d.e.http.HttpApp
import a.b.c.d.e.http.HttpImpl
import co.galrilor.android.commonlib.utils.CommonInit
import co.galrilor.android.commonlib.utils.MD5
import com.qihoo360.replugin.RePlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theApplicationFromTheManifestRegistersTheBinders() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is HttpApp)
        assertSame(app, CommonInit.ctx)
        assertTrue(RePlugin.fetchBinder("a.b.c.d.e", "IHttp") is HttpImpl)
        // Calls upLog through the registered binder; the test passes if the call returns without
        // throwing.
        ILog.Stub.asInterface(RePlugin.fetchBinder("a.b.c.d.e", "ILog")).upLog(1, "title", "message", null, null)
    }

    @Test
    fun logReqBuildsTheGraylogRequestForLevels0To4Only() {
        val r = logReq("http://log", 4, "t", "m", null, null)!!
        val time = r.paramMap["time_stamp"]
        // reqFlag 0 clears every bit: no parsing, encoding, URL switching or added params.
        assertEquals("http://log log_graylog log_graylog 0", "${r.url} ${r.tag} ${r.obj} ${r.reqFlag}")
        assertEquals(mapOf("ac" to "addGrayLog", "title" to "t", "message" to "m", "controller" to "", "extra" to "", "level" to "4",
            "sign" to MD5.getMD5("graylog+t+4+$time"), "time_stamp" to time, "client_type" to "2"), r.paramMap)
        assertNull(logReq("http://log", 5, "t", "m", "c", "e"))
    }
}
