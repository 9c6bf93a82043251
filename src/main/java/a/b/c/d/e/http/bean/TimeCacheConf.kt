/*
 * Holds three mutable cache settings, which can be set through constructor defaults or a
 * configuring lambda.
 */
package a.b.c.d.e.http.bean

open class TimeCacheConf constructor(var tms:Long = -1L,var showFirst:Boolean = true,var cKey:String = "") {
    constructor(init: TimeCacheConf.() -> Unit):this(){
        init(this)
    }
}
