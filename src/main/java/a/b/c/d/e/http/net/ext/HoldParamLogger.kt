/*
 * A function object that logs a message behind a fixed fetchHoldParam prefix.
 */
package a.b.c.d.e.http.net.ext

object HoldParamLogger : (String) -> Unit {
    override fun invoke(m: String) = printLog("fetchHoldParam****$m")
}
