/*
 * Changes an outgoing request before it is sent. Dev builds refresh three user cache entries from
 * dev config, and auto-test builds overwrite the vid and vcode params with fixed values.
 */
package a.b.c.d.e.http.net.ext

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.BuildConfig
import a.b.c.d.e.http.net.isDevBuild

object DevTestParamsFilter : (BXRequest) -> Unit {

    override fun invoke(req: BXRequest) {
        if (isDevBuild) {
            setCacheNoEmpty("User-uid")
            setCacheNoEmpty("User-token")
            setCacheNoEmpty("User-session_key")
        }

        /**
         * app内自动化测试使用
         * 若打开了 BuildConfig.AUTO_TEST_OPEN 则把请求中的 vid、vcode 参数值修改为自动化可使用的
         */
        if (BuildConfig.AUTO_TEST_OPEN) {
            // Only keys already present are replaced, so requests without vid or vcode get nothing
            // added.
            if (req.paramMap.containsKey("vid")) {
                req.paramMap.put("vid", "9F8DDDF6-5684-43FA-806D-05F1E850CF04")
            }
            if (req.paramMap.containsKey("vcode")) {
                req.paramMap.put("vcode", "6666")
            }
        }
    }
}
