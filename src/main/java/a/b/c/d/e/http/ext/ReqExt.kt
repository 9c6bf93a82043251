/*
 * Builds OkHttp requests and their parameters from a BXRequest. assemblyUrl resolves the base URL
 * from cached values, switchUrl rotation or a saved fallback. fetchHoldParam merges device, login
 * and caller parameters, then may sign and encode them into a single "p" field. fetchRequest wraps
 * a URL, parameters and headers into a Request for the chosen HTTP method. Most values are read
 * from LoginUtil's cache and Preference storage.
 */
package a.b.c.d.e.http.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.ext.OkExt.addUrlsTo
import a.b.c.d.e.http.ext.OkExt.aesCode
import a.b.c.d.e.http.ext.OkExt.fetchReqFlag
import a.b.c.d.e.http.ext.OkExt.md5
import a.b.c.d.e.http.ext.OkExt.xorCode

import android.text.TextUtils

import co.galrilor.android.commonlib.utils.Preference
import co.galrilor.android.test.login.LoginUtil

import com.google.gson.Gson
import com.qihoo360.replugin.RePlugin

import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.Request

import java.net.URLEncoder
import java.util.regex.Pattern

/**
 * Evaluated once, on first access, by reading a static Boolean field through the host class
 * loader; any exception, such as a missing class or field, yields false.
 */
val noMaJia by lazy {
    try {
        RePlugin.getHostClassLoader().loadClass("co.galrilor.android.app.host.BuildConfig").getField("GALRILOR").get(null) as Boolean
    } catch (e: Exception) {
        false
    }
}


/**
 * 添加头 , 获取最终请求
 */
fun fetchRequest(u: String, m: String, param: HashMap<String, String>, header: HashMap<String, String>, tag: String): Request? {
    // Returns null when the URL is empty or the method is not one of the three listed casings of a
    // verb. For example, "pOST" gives null.
    var request: Request? = null
    if (!TextUtils.isEmpty(u)) {
        // GET always appends "?" plus the encoded parameters, so an empty map leaves a trailing
        // "?".
        val req = when (m) {
            "delete", "DELETE", "Delete" -> Request.Builder().url(u).delete(buildBody(param))
            "put", "PUT", "Put" -> Request.Builder().url(u).put(buildBody(param))
            "post", "POST", "Post" -> Request.Builder().url(u).post(buildBody(param))
            "get", "GET", "Get" -> Request.Builder().url(u + "?" + getParam(param))
            else -> null
        }

        req?.headers(fillRequestHeader(header))
        if (tag.isNotEmpty()) req?.tag(tag)
        request = req?.build()
    }

    return request
}

/**
 * 拼装最终请求
 */
fun assemblyUrl(bx: BXRequest): String {
    var s: String
    if (bx.url.isNullOrEmpty()) {
        var mu = LoginUtil.getCacheValue("Url-url-${bx.urlTypeName}")
        if (mu.isNullOrEmpty()) {
            mu = switchUrl(bx)
        }
        if (mu.isNullOrEmpty()) {
            mu = Preference.spGetString("temp-url-${bx.urlTypeName}", "")
        }
        if (mu.isNullOrEmpty()) {
            // Retries recursively while currTryCount stays within tryCount; the recursive result
            // is already a full URL.
            if (++bx.currTryCount <= bx.tryCount) mu = assemblyUrl(bx)
            s = mu!!
        } else {
            s = if (bx.urlTypeName == "main") "/request" else ""
            // Saves the base as the fallback for later calls in which both cache and rotation come
            // up empty.
            Preference.spSetString("temp-url-${bx.urlTypeName}", mu)
            s = mu + s + bx.subUrl
        }
    } else s = bx.url + bx.subUrl
    return s
}

/**
 * Joins pairs without encoding, in the map's iteration order.
 */
fun pToStr(param: Map<String, String>): String =
        param.map { "${it.key}=${it.value}" }.joinToString("&")

private fun getParam(param: HashMap<String, String>): String =
        pToStr(param.map { URLEncoder.encode(it.key, "UTF-8") to URLEncoder.encode(it.value, "UTF-8") }.toMap())

private fun buildBody(param: HashMap<String, String>): FormBody {
    val builder = FormBody.Builder()
    for ((key, value) in param) {
        builder.add(key, value)
    }
    return builder.build()
}

/**
 * 持有参数 , 复制参数
 */
fun fetchHoldParam(bx: BXRequest, type: String? = null, ext: ((BXRequest) -> Unit)? = null, log: ((String) -> Unit)? = null): HashMap<String, String> {
    // Later steps overwrite earlier keys, so bx.paramMap wins over the device and login fields.
    val map = HashMap<String, String>()

    val v = LoginUtil.getCacheValue("check-app-versionName")

    if (bx.reqFlag.fetchReqFlag(4)) {
        map["net_type"] = type ?: "Un"
        map["client_type"] = "2"
        map["edition"] = v.checkEdition()
        map["isHost"] = if (noMaJia) "1" else "0"
    }


    // The hook receives bx, not map, so it must change bx, for example paramMap, before paramMap
    // is copied below.
    ext?.let { it(bx) }

    if (bx.reqFlag.fetchReqFlag(5)) {
        val uid = LoginUtil.getCacheValue("User-uid")
        val token = LoginUtil.getCacheValue("User-token")
        val sessionKey = LoginUtil.getCacheValue("User-session_key")
        // Login fields are added only when all three values are present.
        if (!uid.isNullOrEmpty() && !token.isNullOrEmpty() && !sessionKey.isNullOrEmpty()) {
            map["uid"] = uid
            map["token"] = token
            map["sessionkey"] = sessionKey
        }
    }

    bx.paramMap?.let {
        for (i in it) map[i.key] = i.value
    }

    if (bx.reqFlag.fetchReqFlag(2)) {
        var mode = getOssConf("encode_conf", "mode", "1")

        val m2CodeAc = getOssConf("encode_conf", "m2CodeAc", "")
        val m1CodeAc = getOssConf("encode_conf", "m1CodeAc", "")
        // The check is a substring match against the "ac" parameter. Mode 1 is tested last, so an
        // "ac" listed in both lists ends in mode 1.
        if (m2CodeAc.isNotEmpty() && m2CodeAc.contains(bx.paramMap?.get("ac") ?: "NONE")) mode = "2"
        if (m1CodeAc.isNotEmpty() && m1CodeAc.contains(bx.paramMap?.get("ac") ?: "NONE")) mode = "1"
        when (mode) {
            "2" -> {//码加密模式 2
                val webs = LoginUtil.getCacheValue("System-website", "default")
                var st = getOssConf("code_$webs", "a", "")
                if (st.isEmpty()) st = getOssConf("code_default", "a", "0")
                map["SignType"] = st
                // Current millis plus five minutes, cut to 10 digits. For example, 1700000000000 +
                // 300000 gives "1700000300".
                val s = "${System.currentTimeMillis() + 5 * 60 * 1000}".substring(0, 10)
                map["Timestamp"] = s
                // Sorting gives a fixed order for the string that is signed. Sign is the MD5 of
                // that string with SignKey appended, and is then included in the AES-encoded JSON.
                val newM = map.toSortedMap()
                val data = pToStr(newM)
                var sToken = getOssConf("code_$webs", "b", "")
                if (sToken.isEmpty()) sToken = getOssConf("code_default", "b", "SIGN_KEY_PLACEHOLDER")

                newM["Sign"] = "$data&SignKey=$sToken".md5()
                val k = httpCodeKey("httpK2", "YOUR_AES_KEY_16B")
                val jStr = Gson().toJson(newM)


                val cd = jStr.aesCode(k)

                log?.invoke("SignType:$st\njStr=$jStr")

                // The plain parameters are replaced, so only "p" is sent. Any mode other than "1"
                // or "2" returns map unencoded.
                map.clear()
                map["p"] = cd
            }
            "1" -> {//码加密模式 1
                // Mode 1 XOR-encodes the unsorted pairs, without Timestamp or Sign.
                val data = pToStr(map)
                val k = httpCodeKey("httpK", "XOR_KEY_PLACEHOLDER")

                val cd = data.xorCode(k)
                log?.invoke("$map")

                map.clear()
                map["p"] = cd

            }
        }
    }
    return map
}

private fun fillRequestHeader(header: HashMap<String, String>): Headers {
    val builder = Headers.Builder()
    builder.add("GALRILOR-UA", "android")
    builder.add("App-Flag", "1")
    builder.add("Connection", "close")
    // add keeps duplicates, so caller headers appear alongside the fixed ones instead of replacing
    // them.
    for (i in header) builder.add(i.key, i.value)
    return builder.build()
}

fun switchUrl(bxReq: BXRequest): String {
    var r = ""
    val urls = arrayListOf<String>()
    val listStr = LoginUtil.getCacheValue("Url-url-${bxReq.urlTypeName}-list")
    var indexStr = LoginUtil.getCacheValue("Url-url-${bxReq.urlTypeName}-index")
    // A missing index becomes -1, so the first call picks entry 0.
    if (indexStr.isEmpty()) indexStr = "-1"
    var index = indexStr.toInt()
    if (!listStr.isNullOrEmpty()) {
        listStr.addUrlsTo(urls)
        if (urls.isNotEmpty()) {
            // advance to the next url, wrapping around at the end of the list
            if (++index >= urls.size) {
                Preference.spSetInt("http-plugin-req-cache-time", 0)
                index = 0
            }
            r = urls[index]
            LoginUtil.setCacheValue("Url-url-${bxReq.urlTypeName}", r)
            LoginUtil.setCacheValue("Url-url-${bxReq.urlTypeName}-index", "$index")
        }

    }
    // Returns "" when no list is cached or the list parses to no URLs.
    return r
}

fun cleanUrl(urlTypeName: String): Boolean {
    // Clearing the cached URL makes the next assemblyUrl call fall through to switchUrl.
    LoginUtil.setCacheValue("Url-url-$urlTypeName", "")
    return true
}

private fun String.checkEdition(): String {
    // Accepts strings like "v1.2.3" or "10.0". Anything else, such as "1.2.3-beta", is reported as
    // "v9.9.9".
    val p = Pattern.compile("v?[0-9]{1,3}(\\.[0-9]{1,3}){1,3}$")
    val m = p.matcher(this)
    return if (m.matches()) this else "v9.9.9"
}


fun httpCodeKey(k: String, d: String): String {
    var res = Preference.spGetString("oss-images-$k", d)
    // A stored value equal to the default is treated as absent, and the cache is consulted
    // instead.
    if (res == d) res = LoginUtil.getCacheValue("Other-oss-encode_conf-$k", d)
    return res
}

fun getOssConf(file: String, k: String, d: String): String {
    return LoginUtil.getCacheValue("Other-oss-$file-$k", d)
}
