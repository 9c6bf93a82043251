/*
 * The binder side of IHttp: each callHttp hands its request and callback straight to execute.
 */
package a.b.c.d.e.http

import a.b.c.d.e.http.net.ext.execute
import android.os.RemoteException

class HttpImpl : IHttp.Stub() {

    @Throws(RemoteException::class)
    override fun callHttp(req: BXRequest, callBack: HttpCallBack?) {
        execute(req, callBack)
    }

}
