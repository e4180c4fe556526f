/*
 * Shows a loading dialog when created and raises the shared BaseApp.isFullVideoIng flag, then
 * dismisses the dialog and clears the flag in onDestroy. onResume and onPause toggle isShow and
 * report the activity to UMPostUtils, and finish closes the screen without an exit animation.
 */
package com.pd.ScreenRecording

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dotools.umlibrary.UMPostUtils
import com.pd.ScreenRecording.base.BaseApp
import com.pd.ScreenRecording.dialog.LoadingDialog

class FullVideoActivity : AppCompatActivity() {
    var loadingDialog: LoadingDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadingDialog = LoadingDialog(this, "视频正在加载中,请稍等...")
        loadingDialog!!.show()
        // The flag stays true until onDestroy, so code reading it sees this activity as present
        // even while it is paused or stopped.
        BaseApp.isFullVideoIng = true
        showFullScreenPlanOrigin()
    }
    private var isShow = false
    private fun showFullScreenPlanOrigin() {

    }

    override fun onResume() {
        super.onResume()
        isShow = true
        UMPostUtils.onActivityResume(this)
    }

    override fun onPause() {
        super.onPause()
        isShow = false
        UMPostUtils.onActivityPause(this)
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animation resources makes the close happen with no transition.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call dismisses the dialog if it is still showing, so it does not outlive its
        // activity.
        loadingDialog?.dismiss()
        BaseApp.isFullVideoIng = false
    }

}
