/*
 * Runs tasks on one shared cached pool that adds threads as needed.
 */
package a.b.c.d.e.http.utils

import java.util.concurrent.Executors

object ThreadPoolUtils {
    private val pool = Executors.newCachedThreadPool()

    fun execute(r: Runnable) = pool.execute(r)
}
