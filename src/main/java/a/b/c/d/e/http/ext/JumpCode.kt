/*
 * Opens NotIpActivity in the a.b.c.d.e.ip plugin through RePlugin, passing the given text as data
 * and "plutin-check" under come. CommonInit.ctx must be a Context, or the cast throws.
 */
package a.b.c.d.e.http.ext

import android.content.Context
import android.content.Intent
import co.galrilor.android.commonlib.utils.CommonInit
import com.qihoo360.replugin.RePlugin

fun jumpIp(d: String) {
    val intent = Intent()
    intent.putExtra("data", d)
    intent.putExtra("come", "plutin-check")
    RePlugin.startActivity(CommonInit.ctx as Context,intent,"a.b.c.d.e.ip","a.b.c.d.e.ip.NotIpActivity")
}
