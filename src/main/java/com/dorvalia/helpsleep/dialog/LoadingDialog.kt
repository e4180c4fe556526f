/*
 * Shows a loading dialog that displays the given message over a transparent window background, and
 * ignores taps outside the dialog.
 */
package com.dorvalia.helpsleep.dialog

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
        // The message is read only here, so changing msg after the dialog is first created leaves
        // the displayed text unchanged.
        findViewById<TextView>(R.id.msgText)!!.text = msg
    }

    interface DialogCallBack {
        fun onOk()
    }
}
