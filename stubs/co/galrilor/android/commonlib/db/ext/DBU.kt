// Stand-in for the common library's database helper (outside code): a key-value store kept in SharedPreferences.
package co.galrilor.android.commonlib.db.ext

import android.content.Context
import co.galrilor.android.commonlib.utils.CommonInit

object DBU {
    fun daoKeyValue(): KeyValueDao? = CommonInit.ctx?.let { KeyValueDao(it) }
}

class KeyValueDao(ctx: Context) {
    private val sp = ctx.getSharedPreferences("db-key-value", Context.MODE_PRIVATE)

    fun setValue(k: String, v: String) = sp.edit().putString(k, v).apply()
}
