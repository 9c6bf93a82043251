/*
 * When the dev config value openUserSwitch is "true", copies the dev config value for key into the
 * login cache.
 */
package a.b.c.d.e.http.net.ext

import a.b.c.d.e.http.net.devConfValue

import co.galrilor.android.test.login.LoginUtil

fun setCacheNoEmpty(key: String) {
    if (devConfValue("openUserSwitch") == "true") {
        LoginUtil.setCacheValue(key, devConfValue(key))
    }
}
