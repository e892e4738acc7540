/*
 * Reference-counts a platform screen-capture projection shared by several users. Each new wrapper
 * starts at one; retain adds one and release subtracts one. When the count reaches zero, the
 * projection is stopped if this wrapper built it from an intent, and then dropped. cleanup drops
 * it whatever the count is.
 */
package com.amazonaws.ivs.broadcast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

class MediaProjection {
    private int instanceCount = 0;
    private android.media.projection.MediaProjection projection;

    /**
     * True only for projections built here from an activity result; a projection passed in is
     * never stopped by this class.
     */
    private final boolean owned;

    MediaProjection(android.media.projection.MediaProjection projection) {
        synchronized (this) {
            this.projection = projection;
            this.owned = false;
            instanceCount = 1;
        }
    }
    MediaProjection(Intent data, Context context) {
        synchronized (this) {
            // Retrieve the MediaProjection that we'll use to record the device's screen
            MediaProjectionManager projectionManager = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            this.projection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
            this.owned = true;
            instanceCount = 1;
        }
    }

    private synchronized void decrement() {
        if (instanceCount > 0 && projection != null) {
            instanceCount -= 1;
            if (instanceCount == 0) {
                if (owned)
                    projection.stop();
                projection = null;
            }
        }
    }

    private synchronized void increment() {
        // After the projection is dropped, retain no longer counts, so the count cannot climb back
        // above zero.
        if (projection != null) {
            instanceCount += 1;
        }
    }

    synchronized void cleanup() {
        if (projection != null) {
            if (owned)
                projection.stop();
            projection = null;
        }

        // For example, construction plus one retain needs two releases before cleanup; with only
        // one, this logs 1.
        if (instanceCount != 0) {
            Logging.e(String.format("Unbalanced retain/release discovered in MediaProjection: %d", instanceCount));
        }
    }

    synchronized android.media.projection.MediaProjection getProjection() {
        return projection;
    }

    void release() {
        decrement();
    }

    MediaProjection retain() {
        increment();
        return this;
    }
}
