// Stand-in for the common library's Preference (outside code): the app's SharedPreferences.
package co.galrilor.android.commonlib.utils

import android.content.Context

object Preference {
    private val sp get() = (CommonInit.ctx as Context).getSharedPreferences("preference", Context.MODE_PRIVATE)

    fun spGetString(k: String, d: String): String = sp.getString(k, d) ?: d

    fun spSetString(k: String, v: String) = sp.edit().putString(k, v).apply()

    fun spSetInt(k: String, v: Int) = sp.edit().putInt(k, v).apply()
}
