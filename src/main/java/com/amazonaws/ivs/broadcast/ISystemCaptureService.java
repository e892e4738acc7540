package com.amazonaws.ivs.broadcast;

import android.app.Notification;
import android.content.Context;

/**
 * What the binder of SystemCaptureService offers to the session that binds it.
 */
interface ISystemCaptureService {
    void prepare(BroadcastSession session, Notification notification);

    Context getContext();
}
