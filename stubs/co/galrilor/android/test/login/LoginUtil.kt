// Stand-in for the login module's LoginUtil (outside code): the login cache, kept in SharedPreferences.
package co.galrilor.android.test.login

import android.content.Context
import co.galrilor.android.commonlib.utils.CommonInit

object LoginUtil {
    private val sp get() = (CommonInit.ctx as Context).getSharedPreferences("login-cache", Context.MODE_PRIVATE)

    fun getCacheValue(k: String, d: String = ""): String = sp.getString(k, d) ?: d

    fun setCacheValue(k: String, v: String) = sp.edit().putString(k, v).apply()
}
