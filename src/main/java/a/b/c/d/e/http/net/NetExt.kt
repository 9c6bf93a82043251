/*
 * Network-layer helpers: a debug switch, dev settings loaded once from a classpath properties
 * file, and logging of failed calls. unifiedError turns an exception into either a retry or one
 * user-facing failure message.
 */
package a.b.c.d.e.http.net

import a.b.c.d.e.http.BuildConfig
import a.b.c.d.e.http.ext.ExtStr
import android.util.Log
import com.google.gson.JsonParseException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Properties
import okhttp3.Call
import org.json.JSONException

val isDevBuild = BuildConfig.DEBUG

/** 插件的开发配置 (plugin-dev.properties) */
val devConf = Properties().apply {
    // A missing resource gives null here, so the properties stay empty and every lookup falls back
    // to its default.
    BuildConfig::class.java.getResourceAsStream("/plugin-dev.properties")?.use { load(it) }
}

fun devConfValue(key: String): String = devConf.getProperty(key, "")

fun exceptionLog(call: Call?, e: Exception, title: String, level: Int) {
    Log.println(if (level > 0) Log.ERROR else Log.WARN, "http", "$title ${call?.request()?.url()}\n" + Log.getStackTraceString(e))
}

/**
 * 统一错误处理 : retry 时重新请求 , 否则回调失败信息
 */
fun unifiedError(onFail: (String) -> Unit, e: Exception, retry: Boolean, retryCall: () -> Unit) {
    // Retry wins: onFail is skipped and retryCall runs instead.
    if (retry) return retryCall()
    onFail(
        when (e) {
            is SocketTimeoutException -> "请求超时，请重试！"
            is ConnectException, is UnknownHostException -> "网络连接失败，请检查网络！"
            is JsonParseException, is JSONException -> "数据格式异常！"
            else -> ExtStr.err_1
        }
    )
}
