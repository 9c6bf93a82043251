/*
 * At plug-in start, stores the application as the common context and registers the IHttp and ILog
 * binders by name with RePlugin.
 */
package a.b.c.d.e.http

import a.b.c.d.e.log.LogImpl
import android.app.Application
import co.galrilor.android.commonlib.utils.CommonInit
import com.qihoo360.replugin.RePlugin

/**
 * 插件启动 : 登记 IHttp 与 ILog 服务
 */
class HttpApp : Application() {

    override fun onCreate() {
        super.onCreate()
        CommonInit.ctx = this
        RePlugin.registerPluginBinder("IHttp", HttpImpl())
        RePlugin.registerPluginBinder("ILog", LogImpl())
    }

}
