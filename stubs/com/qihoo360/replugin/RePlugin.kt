// Stand-in for RePlugin, the plug-in host framework (not served by any registry): starts activities through
// the context and keeps the binders that plug-ins register, by name.
package com.qihoo360.replugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.IBinder

object RePlugin {
    private val binders = HashMap<String, IBinder>()

    fun getHostClassLoader(): ClassLoader = RePlugin::class.java.classLoader!!

    fun createIntent(pluginName: String, cls: String): Intent = Intent().setComponent(ComponentName(pluginName, cls))

    fun startActivity(context: Context, intent: Intent): Boolean {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    fun startActivity(context: Context, intent: Intent, pluginName: String, activity: String) =
        startActivity(context, intent.setComponent(ComponentName(pluginName, activity)))

    fun registerPluginBinder(name: String, binder: IBinder) {
        binders[name] = binder
    }

    /**
     * pluginName is ignored here, unlike RePlugin, which looks within that plug-in.
     */
    fun fetchBinder(pluginName: String, name: String): IBinder? = binders[name]
}
