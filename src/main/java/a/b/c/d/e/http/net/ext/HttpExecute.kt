/*
 * Builds an OkHttp request from a BXRequest and enqueues it, reporting one failure when no request
 * can be built.
 */
package a.b.c.d.e.http.net.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.HttpCallBack
import a.b.c.d.e.http.ext.ExtStr.err_1
import a.b.c.d.e.http.ext.OkExt.kClient
import a.b.c.d.e.http.ext.assemblyUrl
import a.b.c.d.e.http.ext.fetchHoldParam
import a.b.c.d.e.http.ext.fetchRequest
import android.util.Log

/**
 * 发起请求 , 结果交给 ExecuteCallback
 */
fun execute(req: BXRequest, callBack: HttpCallBack?) {
    var url = assemblyUrl(req)
    // With a base URL and an ac param, ac becomes the last path segment, as in
    // /api/request/getUser.
    if (url.isNotEmpty() && req.paramMap.containsKey("ac")) url = "$url/${req.paramMap["ac"]}"
    val p = fetchHoldParam(req, null, DevTestParamsFilter, HoldParamLogger)
    val r = fetchRequest(url, req.method, p, req.headerMap, req.tag)
    if (r == null) {
        callBack?.onFail(req.obj, err_1)
        return
    }
    kClient.newCall(r).enqueue(ExecuteCallback(callBack, req))
}

fun printLog(m: String) {
    Log.d("http", m)
}
