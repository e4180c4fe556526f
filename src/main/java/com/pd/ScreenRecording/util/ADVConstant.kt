/*
 * Holds string keys for ad types and ad placement ids. The splash and full-video type keys are
 * private, so only code inside this object can read them.
 */
package com.pd.ScreenRecording.util

object ADVConstant {
    //开屏
    private const val SPLASH_ADV_TYPE = "splash"

    //全屏视频
    private const val FULLVIDEO_ADV_TYPE = "full_video"

    const val MAIN_INTERACTION_ADV_TYPE = "interaction"
    const val TX_SPLASH_ID = ""

    const val JRTT_INTERACTION_INFO_ID = "YOUR_JRTT_INTERACTION_ID"
    const val JRTT_FULLVIDEO_INFO_ID = "YOUR_JRTT_FULLVIDEO_ID"
    const val JRTT_SPLASH_ID = "YOUR_JRTT_SPLASH_ID"
}
