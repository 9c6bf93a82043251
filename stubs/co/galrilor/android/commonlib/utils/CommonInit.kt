// Stand-in for the common library's CommonInit (outside code): holds the app context.
package co.galrilor.android.commonlib.utils

import android.content.Context

object CommonInit {
    var ctx: Context? = null
}
