/*
 * Requests native ads from the com.qq.e SDK for three placements and wraps each returned
 * NativeADDataRef in a TX_NativeBean. Gift and clean-page results are stored in two nullable lists
 * on the instance, and the two getters expose those lists. A caller should wait for
 * onGDTLoadSuccessed from the matching load before reading a list. Exit-splash results are not
 * stored; they go straight to the callback in a fresh list. Every load builds a new NativeAD from
 * the shared APPID and a placement ID, then requests applyNativeCount ads.
 */
package api.flashlight

import android.content.Context

import api.bean.API_TX_NativeBean
import api.bean.TX_NativeBean

import com.qq.e.ads.nativ.NativeAD
import com.qq.e.ads.nativ.NativeADDataRef
import com.qq.e.comm.util.AdError

class Gdt_flashlight : API_TX() {
    /**
     * Gift-placement ads, collected across loadGiftApply calls; stays null until the first
     * non-empty load.
     */
    var nativeGDTDataRefApplyList: java.util.ArrayList<API_TX_NativeBean>? = null

  /**
   * Clean-page ads from the latest non-empty loadCleanApply result; null until then.
   */
  var nativeGDTDataCleanApplyList: java.util.ArrayList<API_TX_NativeBean>? = null

    companion object {
        /**
         * App ID shared by all three placements; the position IDs below choose which ad slot each
         * NativeAD requests.
         */
        val APPID = "YOUR_GDT_APP_ID"

        val NativePosID_GiftID = "YOUR_GDT_GIFT_POS_ID"
        val NativePosID_ExitSplashID = "YOUR_GDT_EXIT_SPLASH_POS_ID"

        /**
         * 清理页 广点通
         * */
        val NativePosID_CleanID = "YOUR_GDT_CLEAN_POS_ID"

    }
    /**
     * Returns the stored list itself, so changes the caller makes show up in later reads. Before
     * any load it returns a new empty list that is not kept, so adding to that list leaves the
     * field null.
     */
    override fun getnativeGDTDataRefapplyList(): ArrayList<API_TX_NativeBean> {
        return if (nativeGDTDataRefApplyList != null) nativeGDTDataRefApplyList!! else ArrayList()
    }

    /**
     * Same contract as the gift getter: the live clean-page list, or an empty list that is not
     * kept if no load has filled it yet.
     */
    override fun getnativeCleanRefapplyList(): ArrayList<API_TX_NativeBean> {
        return if (nativeGDTDataCleanApplyList != null) nativeGDTDataCleanApplyList!! else ArrayList<API_TX_NativeBean>()
    }

    override fun loadCleanApply(mContext: Context, applyNativeCount: Int, mCallback: LoadCallBack) {

        val nativeAD = NativeAD(
                mContext,
                APPID, NativePosID_CleanID,
                object : NativeAD.NativeAdListener {
                    override fun onADLoaded(list: MutableList<NativeADDataRef>?) {
                        // A null or empty result still reaches onGDTLoadSuccessed below, so
                        // success does not mean the list changed; the previous ads stay in place.
                        if (list.isNullOrEmpty()) {
                        } else {
                            // Each load replaces the previous clean-page ads
                            if (nativeGDTDataCleanApplyList == null) {
                                nativeGDTDataCleanApplyList =
                                        ArrayList<API_TX_NativeBean>()

                            } else {
                                nativeGDTDataCleanApplyList!!.clear()
                            }
                            for (adData in list) {
                                val api_tx_nativeBean = TX_NativeBean(adData)
                                nativeGDTDataCleanApplyList!!.add(api_tx_nativeBean)
                            }
                        }
                        mCallback.onGDTLoadSuccessed()
                    }

                    // The no-ad path and the error path both report onGDTLoadFailed and leave the
                    // stored list as it was.
                    override fun onNoAD(error: AdError?) {
                        mCallback.onGDTLoadFailed()
                    }

                    override fun onADError(adData: NativeADDataRef?, error: AdError?) {
                        mCallback.onGDTLoadFailed()
                    }

                    override fun onADStatusChanged(nativeADDataRef: NativeADDataRef) {

                    }

                })

        // Starts the asynchronous request; results arrive later through the listener, so the list
        // is not yet filled when this method returns.
        nativeAD.loadAD(applyNativeCount)

    }

    override fun loadGiftApply(context: Context, applyNativeCount: Int, mCallback: LoadCallBack) {
        val nativeAD = NativeAD(
                context,
                APPID, NativePosID_GiftID,
                object : NativeAD.NativeAdListener {
                    override fun onADLoaded(list: MutableList<NativeADDataRef>?) {
                        if (list.isNullOrEmpty()) {

                        } else {

                            // Unlike the clean-page load, nothing is cleared here: each batch is
                            // appended, so two loads of 3 ads leave 6 entries.
                            if (nativeGDTDataRefApplyList == null) {
                                nativeGDTDataRefApplyList =
                                        ArrayList<API_TX_NativeBean>()

                            }
                            for (adData in list) {
                                val api_tx_nativeBean = TX_NativeBean(adData)
                                nativeGDTDataRefApplyList!!.add(api_tx_nativeBean)
                            }
                        }
                        // Reached for empty results too, as in the clean-page load.
                        mCallback.onGDTLoadSuccessed()
                    }

                    override fun onNoAD(error: AdError?) {
                        mCallback.onGDTLoadFailed()
                    }

                    override fun onADError(adData: NativeADDataRef?, error: AdError?) {
                        mCallback.onGDTLoadFailed()
                    }

                    override fun onADStatusChanged(nativeADDataRef: NativeADDataRef) {

                    }

                })

        nativeAD.loadAD(applyNativeCount)

    }

    override fun loadExitSplash(mContext: Context, applyNativeCount: Int, callBack: LoadCallBack) {
        val nativeAD = NativeAD(
            mContext,
            APPID, NativePosID_ExitSplashID,
            object : NativeAD.NativeAdListener {
                // Each ad is wrapped into a new list that goes to onGDTLoadedList; this placement
                // updates no field on the object.
                override fun onADLoaded(list: MutableList<NativeADDataRef>) {
                    val tempList = ArrayList<TX_NativeBean>()

                    for (adData in list) {
                        val tx_nativeBean= TX_NativeBean(adData)
                        tempList.add(tx_nativeBean)
                    }

                    callBack.onGDTLoadedList(tempList)

                }

                // For this placement, neither failure path calls callBack, so the caller gets no
                // signal when no ad or an error comes back.
                override fun onNoAD(error: AdError?) {

                }

                override fun onADError(adData: NativeADDataRef?, error: AdError?) {

                }

                override fun onADStatusChanged(nativeADDataRef: NativeADDataRef) {

                }

            })

        nativeAD.loadAD(applyNativeCount)

    }
}
