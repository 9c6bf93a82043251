/*
 * Holds a parsed result body: the msg code, the param text and any data.
 */
package a.b.c.d.e.http.bean

class BaseStringResult(var msg: Int = 0, var param: String = "", var data: Any? = null)
