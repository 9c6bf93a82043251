/*
 * Implements ILog.Stub by passing each upLog call unchanged to the package-level log function.
 */
package a.b.c.d.e.log

import android.os.RemoteException

class LogImpl : ILog.Stub() {

    @Throws(RemoteException::class)
    override fun upLog(level: Int, title: String, message: String, controller: String?, extra: String?) {
        log(level, title, message, controller, extra)
    }

}
