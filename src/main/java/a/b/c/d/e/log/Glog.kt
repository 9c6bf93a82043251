/*
 * Builds signed HTTP log requests. logReq turns one entry into a BXRequest whose form fields
 * include a timestamp and an MD5 sign from signs, while log discards its input.
 */
package a.b.c.d.e.log

import a.b.c.d.e.http.BXRequest
import co.galrilor.android.commonlib.utils.MD5

/**
 * 游戏内输出的log
 *
 */
fun log(level: Int, title: String, message: String, controller: String?, extra: String?) {
    // 不做任何处理
}

/**
 * 构造日志请求
 */
fun logReq(logUrl: String, level: Int, title: String, message: String, controller: String?, extra: String?): BXRequest? {
    // Only levels 0 to 4 produce a request; any other level returns null, which callers must
    // handle.
    return if (arrayOf(0, 1, 2, 3, 4).contains(level)) {
        // One timestamp feeds both sign and time_stamp, keeping the two fields consistent.
        val time = System.currentTimeMillis()
        BXRequest().apply {
            url = logUrl
            tag = "log_graylog"
            obj = tag
            reqFlag = 0
            paramMap = hashMapOf<String, String>().apply {
                put("ac", "addGrayLog")
                put("title", title)//日志标题
                put("message", message)
                put("controller", controller ?: "")//控制器，如果没有给空字符串
                put("extra", extra ?: "")//额外信息，如果没有给空字符串
                put("level", "${level}")
                put("sign", signs("${level}", time, title))
                put("time_stamp", "${time}")
                put("client_type", "2")//客户端
            }
        }
    } else null
}

/**
 * 根据标题、级别和时间生成需要校验的sign
 */
private fun signs(level: String, time: Long, title: String): String {
    // For title "Crash", level 3 and time 1700000000000, the hashed string is
    // graylog+Crash+3+1700000000000.
    return MD5.getMD5("graylog+" + title + "+" + level + "+" + time)
}
