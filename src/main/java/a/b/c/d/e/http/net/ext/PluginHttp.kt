package a.b.c.d.e.http.net.ext

import a.b.c.d.e.http.net.Pu_isDev

import co.galrilor.android.test.login.LoginUtil

fun setCacheNoEmpty(key: String) {
    // The cache is written only when openUserSwitch is exactly the string "true".
    if (Pu_isDev("openUserSwitch") == "true") {
        LoginUtil.setCacheValue(key, Pu_isDev(key))
    }
}
