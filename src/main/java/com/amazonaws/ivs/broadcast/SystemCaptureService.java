/*
 * Runs screen and system audio capture as a foreground service. Binding returns a binder whose
 * prepare puts the service in the foreground under the given notification and whose getContext
 * returns this service. Unbinding leaves the foreground state and removes the notification.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that screen and system audio capture run in. The session binds it; its
 * binder is the ISystemCaptureService the session prepares with the capture notification.
 */
public class SystemCaptureService extends Service {
    /**
     * Must be nonzero for startForeground.
     */
    private static final int NOTIFICATION_ID = 1;

    private final IBinder binder = new CaptureBinder();

    private class CaptureBinder extends Binder implements ISystemCaptureService {
        @Override
        public void prepare(BroadcastSession session, Notification notification) {
            // With no notification it stays a plain bound service.
            if (notification == null) {
                return;
            }
            // From Android Q, media projection needs this declared foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public Context getContext() {
            return SystemCaptureService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopForeground(STOP_FOREGROUND_REMOVE);
        // No onRebind call follows.
        return false;
    }
}
