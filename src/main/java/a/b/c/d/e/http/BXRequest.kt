/*
 * Carries one API request across processes as a Parcelable. writeToParcel flattens the fields in a
 * fixed order, and CREATOR reads them back in exactly that order, so the two lists must always
 * change together.
 */
package a.b.c.d.e.http

import android.os.Parcel
import android.os.Parcelable

/**
 * 一次接口请求 , 经 IHttp 跨进程传递
 */
class BXRequest() : Parcelable {
    var url = ""
    var subUrl = ""
    var urlTypeName = "main"
    var paramMap = HashMap<String, String>()
    var headerMap = HashMap<String, String>()
    var method = "post"
    var tag = ""
    var obj: String? = null
    /**
     * All five low bits are set, so every switch that OkExt.fetchReqFlag reads (bits 1 to 5) is on
     * by default.
     */
    var reqFlag = 0b11111
    var currTryCount = 0
    var tryCount = 2

    override fun writeToParcel(p: Parcel, flags: Int) {
        p.writeString(url)
        p.writeString(subUrl)
        p.writeString(urlTypeName)
        p.writeMap(paramMap)
        p.writeMap(headerMap)
        p.writeString(method)
        p.writeString(tag)
        p.writeString(obj)
        p.writeInt(reqFlag)
        p.writeInt(currTryCount)
        p.writeInt(tryCount)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BXRequest> {
            override fun createFromParcel(p: Parcel) = BXRequest().apply {
                // These assertions hold because writeToParcel writes these fields from non-null
                // strings; only obj may come back null.
                url = p.readString()!!
                subUrl = p.readString()!!
                urlTypeName = p.readString()!!
                p.readMap(paramMap, null)
                p.readMap(headerMap, null)
                method = p.readString()!!
                tag = p.readString()!!
                obj = p.readString()
                reqFlag = p.readInt()
                currTryCount = p.readInt()
                tryCount = p.readInt()
            }

            override fun newArray(size: Int) = arrayOfNulls<BXRequest>(size)
        }
    }
}
