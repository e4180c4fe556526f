/*
 * Turns notification button broadcasts into recording-command events on the default EventBus, then
 * collapses the status bar. Each action constant from RecordingService maps to one event; any
 * other non-null action posts nothing but still collapses the bar.
 */
package com.pd.ScreenRecording.services.recording_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.event.record_cmd.RcmdPauseEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdResumeEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdScreenshotEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStartEvent;
import com.pd.ScreenRecording.event.record_cmd.RcmdStopEvent;
import com.pd.ScreenRecording.util.notification.StatusBarUtil;

import org.greenrobot.eventbus.EventBus;

class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("NotificationActionReceiver",""+intent.getAction());
        // Switching on a null String throws NullPointerException, so a broadcast without an action
        // returns here and also skips the status bar collapse.
        if (intent.getAction()==null)
            return;


        // Each matching case posts a new event from newInstance, and listeners act on it.
        switch (intent.getAction()){
            case RecordingService.CMD_RECORD_START:
                EventBus.getDefault().post(RcmdStartEvent.newInstance());
                break;
            case RecordingService.CMD_RECORD_PAUSE:
                EventBus.getDefault().post(RcmdPauseEvent.newInstance());
                break;
            case RecordingService.CMD_RECORD_RESUME:
                EventBus.getDefault().post(RcmdResumeEvent.newInstance());
                break;
            case RecordingService.CMD_SCREENSHOT:
                EventBus.getDefault().post(RcmdScreenshotEvent.newInstance());
                break;
            case RecordingService.CMD_RECORD_STOP:
                EventBus.getDefault().post(RcmdStopEvent.newInstance());
                break;
        }
        // Runs for every non-null action, including unmatched ones, so the shade closes after any
        // button tap.
        StatusBarUtil.collapseStatusBar(BaseApp.Companion.getContext());
    }
}
