/*
 * Sends commands to FloatingService or RecordingService as intent actions, with each intent aimed
 * at the service's class through the application context. Float-ball commands use plain
 * startService. Every RecordingService command uses ContextCompat.startForegroundService, and on
 * Android 8.0 and later the service must then call startForeground shortly after it starts.
 * setRecordingServiceRequest also forwards a result intent and code as the extras "intent_data"
 * and "intent_code".
 */
package com.pd.ScreenRecording.util

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.pd.ScreenRecording.services.floating_service.FloatingService
import com.pd.ScreenRecording.services.recording_service.RecordingService

object ServiceManageUtil {

    fun floatBallShow(context: Context) {
        val intent = Intent(context.applicationContext, FloatingService::class.java)
        intent.action = FloatingService.FLOAT_BALL_SHOW
        // The intent's component is built from applicationContext, but the start call goes through
        // the context that was passed in.
        context.startService(intent)
    }

    fun floatBallHide(context: Context) {
        val intent = Intent(context.applicationContext, FloatingService::class.java)
        intent.action = FloatingService.FLOAT_BALL_HIDE
        context.startService(intent)
    }

    fun capture(context: Context) {
        val intent = Intent(context.applicationContext, RecordingService::class.java)
        intent.action = RecordingService.SCREENSHOT
        // This uses the same SCREENSHOT action as setRecordingServiceRequest with isScreenshot
        // true, but sends no intent_data or intent_code extras.
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

    fun startRecording(context: Context) {
        val intent = Intent(context.applicationContext, RecordingService::class.java)
        intent.action = RecordingService.SCREEN_RECORDING_START
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

    fun resumeRecording(context: Context) {
        val intent = Intent(context.applicationContext, RecordingService::class.java)
        intent.action = RecordingService.SCREEN_RECORDING_RESUME
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

    fun pauseRecording(context: Context) {
        val intent = Intent(context.applicationContext, RecordingService::class.java)
        intent.action = RecordingService.SCREEN_RECORDING_PAUSE
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

    fun stopRecording(context: Context) {
        val intent = Intent(context.applicationContext, RecordingService::class.java)
        intent.action = RecordingService.SCREEN_RECORDING_STOP
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

    fun setRecordingServiceRequest(
        context: Context,
        data: Intent?,
        resultCode: Int,
        isScreenshot: Boolean
    ) {
        // Unlike capture and startRecording, this forwards data and resultCode. For example,
        // isScreenshot true sends SCREENSHOT, and false sends SCREEN_RECORDING_START.
        val intent = Intent(context.applicationContext, RecordingService::class.java)
        if (isScreenshot) {
            intent.action = RecordingService.SCREENSHOT
        } else {
            intent.action = RecordingService.SCREEN_RECORDING_START
        }
        // data may be null, in which case a null value is stored under "intent_data".
        intent.putExtra("intent_data", data)
        intent.putExtra("intent_code", resultCode)
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

    fun startRecordService(context: Context) {
        val intent = Intent(context.applicationContext, RecordingService::class.java)
        // No action is set, so the service receives a start intent whose action is null.
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

}
