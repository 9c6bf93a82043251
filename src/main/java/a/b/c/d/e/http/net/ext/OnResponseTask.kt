/*
 * Handles an OkHttp response on a pool thread for the ExecuteCallback it was given. A successful
 * status sends the trimmed body to onSuccess. A failing status still counts as success when the
 * body is JSON with msg, param and data keys. HTML-looking bodies, or status 500 and up, go
 * through unifiedError with a retry offered while currTryCount is below tryCount. Any other
 * failing status, an absent body, or any exception thrown here fails through unifiedError with no
 * retry.
 */
package a.b.c.d.e.http.net.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.net.exceptionLog
import a.b.c.d.e.http.net.unifiedError

import com.google.gson.JsonSyntaxException

import java.net.ConnectException

import okhttp3.Call
import okhttp3.Response

import org.json.JSONObject

class OnResponseTask(private val outer: ExecuteCallback, private val response: Response?, private val call: Call?) : Runnable {

    override fun run() {
        try {
            // 重新发起请求
            val retryCode: (BXRequest) -> Unit = { r ->
                r.currTryCount++
                if (r.currTryCount <= r.tryCount) {
                    execute(r, outer.callBack)
                }
            }
            // 把响应内容交给回调
            val rep: (String?) -> Unit = { outer.callBack?.onSuccess(outer.req.obj, it) }

            if (response!!.isSuccessful) {
                // 请求成功
                val resStr = response.body()?.string()?.trim()
                rep.invoke(resStr)
            } else {
                if (response.body() != null) {
                    // string() consumes the body, so it is read once here and the text is reused
                    // for both the JSON check and the HTML check.
                    val resStr = response.body()!!.string()
                    var json: JSONObject? = null
                    try {
                        json = JSONObject(resStr)
                    } catch (e: Exception) {
                        // ignore
                    }
                    // A body that JSONObject cannot parse leaves json null and falls through to
                    // the HTML and status check.
                    if (json != null && json.has("msg") && json.has("param") && json.has("data")) {
                        rep.invoke(resStr)
                    } else {
                        // 返回 html 页面或服务端错误时可重试
                        if (resStr.contains("<html") || resStr.contains("<body")
                                || resStr.contains("<head") || response.code() >= 500) {
                            // Only HTML bodies or codes 500 and above are retryable; once the
                            // tries are spent they fail.
                            unifiedError({ outer.callBack?.onFail(outer.req.obj, it) }, JsonSyntaxException("非json数据"), outer.req.currTryCount < outer.req.tryCount, { retryCode(outer.req) })
                        } else {
                            unifiedError({ outer.callBack?.onFail(outer.req.obj, it) }, ConnectException("error:code < 200 or code > 300"), false, {})
                        }
                    }
                } else {
                    unifiedError({ outer.callBack?.onFail(outer.req.obj, it) }, Exception("请求失败!"), false, {})
                }
            }
        } catch (e: Exception) {
            // This also catches the NullPointerException from response!! when the task was built
            // with a null response.
            unifiedError({ outer.callBack?.onFail(outer.req.obj, it) }, e, false, {})
            exceptionLog(call, e, "http onFailure()", 1)
        }
    }

}
