// Stand-in for the login module's HttpCache (outside code): JSON answers with the time they were saved, in SharedPreferences.
package co.galrilor.android.test.login

import android.content.Context
import co.galrilor.android.commonlib.utils.CommonInit

object HttpCache {
    private val sp get() = (CommonInit.ctx as Context).getSharedPreferences("http-cache", Context.MODE_PRIVATE)

    /** Calls back with the time the value was saved and the value ("" when none) before it returns. */
    fun readJsonVal(key: String, cb: (Long, String) -> Unit) = cb(sp.getLong("$key-time", 0), sp.getString(key, "") ?: "")

    fun writeJsonVal(key: String, json: String) =
        sp.edit().putString(key, json).putLong("$key-time", System.currentTimeMillis()).apply()
}
