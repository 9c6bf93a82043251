/*
 * Runs HTTP requests described by a BXRequest and delivers each result on the main thread, with an
 * optional time-based JSON cache in front. http forwards to coverCacheHttp, which builds an MD5
 * cache key, may answer from HttpCache, and otherwise calls coverHttp and stores the fresh result.
 * coverHttp hands the request to ThreadPoolUtils and sends it through the IHttp binder when one is
 * given, or executes it in-process otherwise. Every callback from the request is posted through
 * the main-thread Handler kHandler.
 */
package a.b.c.d.e.http.utils

import a.b.c.d.e.http.BXRequest
import a.b.c.d.e.http.HttpCallBack
import a.b.c.d.e.http.IHttp
import a.b.c.d.e.http.bean.TimeCacheConf
import a.b.c.d.e.http.ext.OkExt
import a.b.c.d.e.http.ext.exec
import a.b.c.d.e.http.ext.pToStr
import android.os.Handler
import android.os.Looper
import android.util.Log
import co.galrilor.android.commonlib.utils.MD5
import co.galrilor.android.test.login.HttpCache
import co.galrilor.android.test.login.LoginUtil
import com.google.gson.Gson

class HttpUtils {
    companion object {
        @Volatile
        var mHandler: Handler? = null

        /**
         * Lazily creates a Handler bound to the main Looper, so anything sent through post runs on
         * the main thread.
         */
        val kHandler: Handler
            get() {
                if (mHandler == null) {
                    synchronized(HttpUtils::class) {
                        mHandler = Handler(Looper.getMainLooper())
                    }
                }
                return mHandler!!
            }

        fun post(r: () -> Unit) {
            kHandler.post(r)
        }

        /**
         * 发起请求 : tc 控制缓存 , iHttpBinder 为空时在本进程请求
         */
        inline fun <reified T : Any> http(tc: TimeCacheConf, iHttpBinder: IHttp?, bx: BXRequest, noinline onSuccess: (T) -> Unit, noinline onFail: (String) -> Unit, noinline on40000Page: (String) -> Unit) =
            coverCacheHttp(tc, iHttpBinder, bx, onSuccess, onFail, on40000Page)

        /**
         * Reified T lets Gson get the target class without the caller passing it.
         */
        @PublishedApi internal inline fun <reified T> fromJson(json: String): T {
            return Gson().fromJson(json, T::class.java)
        }

        @PublishedApi internal inline fun <reified T : Any> coverCacheHttp(tc: TimeCacheConf, iHttpBinder: IHttp?, bx: BXRequest, noinline onSuccess: (T) -> Unit, noinline onFail: (String) -> Unit, noinline on40000Page: ((String) -> Unit)) {
            // Stays true unless a fresh cache hit is found; a tms of -1 turns the cache off
            // entirely.
            var isAllHttp = true
            if (tc.tms != -1L)
                try {
                    // Without a caller-given key, the key is the request params sorted by name,
                    // plus the user uid when request flag 5 is set, so equal params give equal
                    // keys.
                    if (tc.cKey.isEmpty()) {
                        val newM = bx.paramMap.toSortedMap()
                        if (OkExt.fetchReqFlag(bx.reqFlag, 5)) newM["uid"] = LoginUtil.getCacheValue("User-uid")
                        tc.cKey = pToStr(newM)
                    }
                    // Both a caller-given key and a built one are hashed with MD5 before use.
                    tc.cKey = MD5.getMD5(tc.cKey)
                    HttpCache.readJsonVal(tc.cKey, { tms, v ->
                        if (v.isNotEmpty()) {
                            val t: T = fromJson<T>(v)
                            // cached value is still fresh: skip the network request
                            val dts = tc.tms + tms - System.currentTimeMillis()
                            if (dts >= 0) {
                                isAllHttp = false
                                post { onSuccess(t) }
                            } else if (tc.showFirst) {
                                post { onSuccess(t) }
                            }
                        }

                    })
                } catch (e: Exception) {
                }

            // Errors while building the key or reading the cache are swallowed and fall through to
            // the request; the cache skip only applies if readJsonVal calls back before this
            // check.
            if (isAllHttp)
                coverHttp<T>(iHttpBinder, bx, {
                    // The result is stored as JSON under cKey whenever that key is non-empty.
                    if (tc.cKey.isNotEmpty()) HttpCache.writeJsonVal(tc.cKey, Gson().toJson(it))
                    post { onSuccess(it) }
                }, onFail, on40000Page)
        }

        @PublishedApi internal inline fun <reified T : Any> coverHttp(iHttpBinder: IHttp?, bx: BXRequest, crossinline onSuccess: (T) -> Unit, noinline onFail: (String) -> Unit, noinline on40000Page: ((String) -> Unit)) {
            try {
                ThreadPoolUtils.execute {
                    val b = object : HttpCallBack.Stub() {
                        override fun onSuccess(reqObj: String?, res: String) {
                            try {
                                // A String T receives the raw response body without parsing.
                                if (T::class.java == String::class.java) {
                                    post { onSuccess(res as T) }
                                } else {
                                    fromJson<T>(res).let { post { onSuccess(it) } }
                                }
                            } catch (e: Exception) {
                                // A parse failure logs the exception text and is reported through
                                // onFail with a fixed message.
                                post {
                                    Log.d("errLog", "${e.message}")
                                    onFail("数据格式转换异常！")
                                }
                            }
                        }

                        override fun onFail(reqObj: String?, errorString: String) {
                            post { onFail(errorString) }
                        }

                        override fun on40000Page(reqObj: String) {
                            post { on40000Page(reqObj) }
                        }
                    }
                    // With no binder the request runs in this process through bx.exec; otherwise
                    // it goes across the IHttp binder with b as the callback.
                    if (iHttpBinder == null) {
                        bx.exec(b)
                    } else {
                        iHttpBinder.callHttp(bx, b)
                    }
                }
            } catch (e: Exception) {
                // Only exceptions thrown while submitting the task land here, and this onFail runs
                // on the caller's thread, not through post.
                onFail("请求失败，请重试！")
            }
        }
    }
}
