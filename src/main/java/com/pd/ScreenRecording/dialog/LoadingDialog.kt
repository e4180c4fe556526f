/*
 * Dialog that shows msg in the dialog_loading layout over a transparent window background and
 * cannot be dismissed by touching outside it. The view is filled in onCreate, which Dialog runs
 * when the dialog is first shown.
 */
package com.pd.ScreenRecording.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.TextView
import com.pd.ScreenRecording.R

open class LoadingDialog(context: Context, var msg: String) : Dialog(context) {

    var callback: DialogCallBack? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_loading)
        setCanceledOnTouchOutside(false)
        // msg is read only here, so changing it after the first show does not change the displayed
        // text.
        findViewById<TextView>(R.id.msgText)!!.text = msg
    }

    interface DialogCallBack {
        fun onOk()
    }

}
