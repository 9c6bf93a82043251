/*
 * Sends a BXRequest through the shared OkHttp client and routes the result to the HttpCallBack.
 * The URL, body parameters and request are built first. When the request has no fixed url and flag
 * 3 is set, two cases clear the current address for urlTypeName and rerun exec: a network failure,
 * and an HTML or 5xx reply. This repeats until tryCount attempts are used up. Replies are
 * processed on ThreadPoolUtils. With flag 1 set, the body is read as a BaseStringResult, and its
 * msg code selects one of four outcomes: login expiry, IP redirect, the maintenance screen, or
 * success.
 */
package a.b.c.d.e.http.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.HttpCallBack
import a.b.c.d.e.http.bean.BaseStringResult
import a.b.c.d.e.http.ext.ExtStr.err_1
import a.b.c.d.e.http.ext.OkExt.fetchReqFlag
import a.b.c.d.e.http.ext.OkExt.kClient
import a.b.c.d.e.http.ext.OkExt.kGson
import a.b.c.d.e.http.ext.OkExt.urlDecode
import a.b.c.d.e.http.utils.ThreadPoolUtils
import android.content.Context
import co.galrilor.android.commonlib.db.ext.DBU
import co.galrilor.android.commonlib.utils.CommonInit
import co.galrilor.android.test.login.LoginUtil
import com.google.gson.Gson
import com.qihoo360.replugin.RePlugin
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

fun BXRequest.exec(b: HttpCallBack?){
    var url = assemblyUrl(this)

    // The ac parameter becomes an extra path segment, so host/api with ac=login turns into
    // host/api/login. An empty url is left unchanged.
    if (this.paramMap.size > 0 && url.isNotEmpty() && this.paramMap.keys.contains("ac")) {
        url = "${url}/${ this.paramMap["ac"]}"
    }
    val p = fetchHoldParam(this)
    val r = fetchRequest(url, method,p, headerMap, tag)
    // A null request means none could be built from these inputs, so the callback fails at once
    // and nothing is sent.
    if(r == null){
        b?.onFail(obj,err_1)
        return
    }
    kClient.newCall(r)
        .enqueue(object : Callback {
            // 如果出故障的话
            override fun onFailure(call: Call, e: IOException) {
                // This records whether a new attempt has taken over the callback, so that onFail
                // is reported only when no retry started.
                var retried = false
                // 未指定地址时清理当前地址并重试
                if(this@exec.url.isEmpty() && fetchReqFlag(this@exec.reqFlag,3)){
                    val isClean = cleanUrl(this@exec.urlTypeName)
                    if (isClean) {
                        // The counter is stored on the request, so every recursive exec shares it.
                        // With tryCount 3, failures one and two retry (1 and 2 are at most 2), and
                        // the third reports onFail.
                        this@exec.currTryCount++
                        if (this@exec.currTryCount <= this@exec.tryCount - 1) {
                            retried = true
                            // Runs the whole build again, including assemblyUrl, so the next
                            // attempt reassembles its URL after the clean.
                            exec(b=b)
                        }
                    }
                }
                if(!retried){
                    b?.onFail(obj, err_1)
                }
            }
            override fun onResponse(call: Call, r: Response) {
                // Reading the body and dispatching callbacks happen on a ThreadPoolUtils thread
                // rather than on OkHttp's callback thread.
                ThreadPoolUtils.execute(Runnable {
                    try {
                        // Only unsuccessful codes below 500, such as 404, fail here. A 5xx reply
                        // continues to the parsing below.
                        if (!r.isSuccessful && r.code() < 500) {
                            r.close()
                            b?.onFail(obj, err_1)
                            return@Runnable
                        }

                        val data = r.body()?.string()?.trim()
                        if(fetchReqFlag(this@exec.reqFlag,1)) {
                            // A null or non-JSON body makes fromJson return null or throw, and
                            // either case ends in the catch with onFail.
                            val fromJsonB = kGson.fromJson(data, BaseStringResult::class.java)
                            when (fromJsonB.msg) {
                                40000 -> {
                                    // Code 40000 clears the cached token and session key and then
                                    // only calls on40000Page; neither onSuccess nor onFail is
                                    // called.
                                    LoginUtil.setCacheValue("User-token", "")
                                    LoginUtil.setCacheValue("User-session_key", "")
                                    b?.on40000Page("登录超时，请重新登录！")
                                }
                                40020 -> {
                                    // Code 40020 serializes the data payload back to JSON for
                                    // jumpIp, then fails the call with the envelope's param text.
                                    val jm = Gson().toJson(fromJsonB.data)
                                    jumpIp(jm)
                                    b?.onFail(obj,fromJsonB.param)
                                }
                                45000 -> {// 系统维护
                                    // Code 45000 stores the maintenance window and service URL
                                    // through LoginUtil and the key-value DAO, then opens the
                                    // plugin's maintenance screen with "btime - etime". A missing
                                    // etime or btime makes getString throw, which ends in onFail.
                                    kGson.toJson(fromJsonB.data).let {
                                        val etime = JSONObject(it).getString("etime")// 结束时间
                                        val btime = JSONObject(it).getString("btime")
                                        // service_url is optional; when it is absent, an empty
                                        // string is passed to urlDecode.
                                        val serurl = urlDecode(
                                            if (JSONObject(it).has("service_url")) JSONObject(
                                                it
                                            ).optString("service_url") else ""
                                        )// 服务地址
                                        LoginUtil.setCacheValue(
                                            "System-service_url",
                                            serurl
                                        )
                                        LoginUtil.setCacheValue(
                                            "check-maintain-etime",
                                            etime
                                        )
                                        LoginUtil.setCacheValue(
                                            "check-maintain-btime",
                                            btime
                                        )
                                        // The ?. skips each write when daoKeyValue() returns null.
                                        DBU.daoKeyValue()?.setValue(
                                            "check-sysInfo-service_url",
                                            serurl
                                        )
                                        DBU.daoKeyValue()?.setValue(
                                            "check-maintain-etime",
                                            etime
                                        )
                                        DBU.daoKeyValue()?.setValue(
                                            "check-maintain-btime",
                                            btime
                                        )
                                        DBU.daoKeyValue()
                                            ?.setValue("check-maintain-jsondata", it)

                                        RePlugin.startActivity(
                                            CommonInit.ctx as Context,
                                            RePlugin.createIntent(
                                                "co.galrilor.android.plugin.movable",
                                                "co.galrilor.android.plugin.movable.anomaly.MaintainActivity"
                                            )
                                                .putExtra("data", "$btime - $etime")
                                        )
                                    }
                                }
                                else -> {
                                    b?.onSuccess(obj, data)
                                }
                            }
                        }else{
                            // Without flag 1, the raw text is returned as is. A body containing
                            // html, body or head tags, or any 5xx status, counts as a failure and
                            // takes the same clean-and-retry path as onFailure.
                            if (r.body() != null) {
                                var retried = false
                                val html = data!!
                                if (html.contains("<html") || html.contains("<body") || html.contains("<head") || r.code()>=500) {
                                    if(this@exec.url.isEmpty() && fetchReqFlag(this@exec.reqFlag,3)) {
                                        val isClean = cleanUrl(this@exec.urlTypeName)
                                        if (isClean) {
                                            this@exec.currTryCount++
                                            if (this@exec.currTryCount <= this@exec.tryCount - 1) {
                                                retried = true
                                                exec(b = b)
                                            }
                                        }
                                    }
                                    if(!retried) {
                                        b?.onFail(obj, err_1)
                                    }
                                }else{
                                    b?.onSuccess(obj, html)
                                }
                            }else{
                                b?.onFail(obj, err_1)
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception thrown while parsing, caching or launching is reported as
                        // onFail with the generic message.
                        b?.onFail(obj, err_1)
                    }
                })
            }
        })
}
