/*
 * Receives OkHttp results for one BXRequest. On a failure that was not cancelled, a pool task
 * re-sends the request through execute if its url is empty, fetchReqFlag(reqFlag, 3) and
 * cleanUrl(urlTypeName) both return true, and tries remain. Otherwise unifiedError reports the
 * failure to onFail. Responses go to an OnResponseTask on the pool, which reads req and callBack
 * from this object.
 */
package a.b.c.d.e.http.net.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.HttpCallBack
import a.b.c.d.e.http.ext.cleanUrl
import a.b.c.d.e.http.net.exceptionLog
import a.b.c.d.e.http.net.unifiedError
import a.b.c.d.e.http.utils.ThreadPoolUtils
import a.b.c.d.e.http.ext.OkExt

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

// 请求回调 业务处理类
class ExecuteCallback(internal val callBack: HttpCallBack?, internal val req: BXRequest) : Callback {

    override fun onFailure(call: Call?, e: IOException) {
        callBack ?: return
        if (!call!!.isCanceled) {
            // 再次发起请求
            var flagExecute = false
            try {
                ThreadPoolUtils.execute {
                    if (req.url.isEmpty() && OkExt.fetchReqFlag(req.reqFlag, 3) && cleanUrl(req.urlTypeName)) {
                        // The count goes up before the compare, so with tryCount 2 the counts 1
                        // and 2 re-send and 3 does not.
                        req.currTryCount++
                        if (req.currTryCount <= req.tryCount) {
                            flagExecute = true
                            execute(req, callBack)
                        }
                    }
                    // 失败的统一错误处理
                    if (!flagExecute) unifiedError({ callBack?.onFail(req.obj, it) }, e, false, {})
                }
            } catch (e1: Exception) {
                callBack?.onFail(req.obj, "请求失败，请重试！")
            }
        }

        exceptionLog(call, e, "http onFailure()", 1)
    }

    override fun onResponse(call: Call?, response: Response?) {
        // Closes the response when no callback will read it or the call was cancelled; the returns
        // below then skip dispatch.
        if (callBack == null || call!!.isCanceled) response?.close()
        callBack ?: return
        if (call!!.isCanceled) return
        ThreadPoolUtils.execute(OnResponseTask(this, response, call))
    }
}
