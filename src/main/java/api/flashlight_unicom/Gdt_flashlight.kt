/*
 * Loads native ads for a gift placement and an exit-splash placement through the com.qq.e SDK and
 * reports the outcome to a LoadGDTCallBack. Gift ads are wrapped as TX_NativeBean and appended to
 * one instance list, which the getter exposes after onGDTLoadSuccessed. Exit-splash ads skip
 * storage and reach the callback in a new list on each load. Each load creates its own NativeAD
 * with the shared APPID.
 */
package api.flashlight_unicom

import android.content.Context

import api.bean.API_TX_NativeBean
import api.bean.TX_NativeBean

import com.qq.e.ads.nativ.NativeAD
import com.qq.e.ads.nativ.NativeADDataRef
import com.qq.e.comm.util.AdError

class Gdt_flashlight : API_TX() {
    /**
     * Holds every gift ad loaded so far. Each non-empty load appends to it and nothing here clears
     * it; it is null before the first such load.
     */
    var nativeGDTDataRefApplyList: ArrayList<API_TX_NativeBean>? = null

    companion object {
        val APPID = "YOUR_GDT_APP_ID"

        val NativePosID_GiftID = "YOUR_GDT_POS_ID"
        val NativePosID_ExitSplashID = "YOUR_GDT_POS_ID"

    }

    /**
     * Returns the live list, or a new empty list that is not stored when no load has filled the
     * field yet.
     */
    override fun getnativeGDTDataRefapplyList(): ArrayList<API_TX_NativeBean> {

        return if (nativeGDTDataRefApplyList != null) nativeGDTDataRefApplyList!! else ArrayList()
    }

    override fun loadGiftApplyGDT(context: Context, applyNativeGDTCount: Int, mCallback: LoadGDTCallBack) {
        val nativeAD = NativeAD(
                context,
                APPID, NativePosID_GiftID,
                object : NativeAD.NativeAdListener {
                    override fun onADLoaded(list: MutableList<NativeADDataRef>?) {
                        // Null or empty results leave the list untouched but still report success
                        // below.
                        if (list.isNullOrEmpty()) {

                        } else {

                            if (nativeGDTDataRefApplyList == null) {
                                nativeGDTDataRefApplyList =
                                        ArrayList<API_TX_NativeBean>()

                            }
                            for (adData in list) {
                                val api_tx_nativeBean = TX_NativeBean(adData)
                                nativeGDTDataRefApplyList!!.add(api_tx_nativeBean)
                            }

                        }
                        mCallback.onGDTLoadSuccessed()
                    }

                    // The no-ad path and the error path both report onGDTLoadFailed.
                    override fun onNoAD(error: AdError?) {
                        mCallback.onGDTLoadFailed()
                    }

                    override fun onADError(adData: NativeADDataRef?, error: AdError?) {
                        mCallback.onGDTLoadFailed()
                    }

                    override fun onADStatusChanged(nativeADDataRef: NativeADDataRef) {

                    }

                })
        // The request is asynchronous: results arrive through the listener after this method
        // returns.
        nativeAD.loadAD(applyNativeGDTCount)
    }


    override fun loadExitSplashGDT(mContext: Context, applyNativeGDTCount: Int, callBack: LoadGDTCallBack) {
        val nativeAD = NativeAD(
            mContext,
            APPID, NativePosID_ExitSplashID,
            object : NativeAD.NativeAdListener {
                // Builds a fresh list per load and passes it to onGDTLoadedList; no field is
                // updated.
                override fun onADLoaded(list: MutableList<NativeADDataRef>) {
                    val tempList = ArrayList<TX_NativeBean>()

                    for (adData in list) {
                        val tx_nativeBean = TX_NativeBean(adData)
                        tempList.add(tx_nativeBean)
                    }

                    callBack.onGDTLoadedList(tempList)
                }

                // For this placement, failures are not passed on to callBack.
                override fun onNoAD(error: AdError?) {
                }

                override fun onADError(adData: NativeADDataRef?, error: AdError?) {
                }

                override fun onADStatusChanged(nativeADDataRef: NativeADDataRef) {
                }
            })
        nativeAD.loadAD(applyNativeGDTCount)
    }

}
