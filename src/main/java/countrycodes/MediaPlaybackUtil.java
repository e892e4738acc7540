package countrycodes;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.utils.LiveChatUtil;

/**
 * Plays one audio file at a time with Android's MediaPlayer. The file playing is known by its
 * key; its position goes to ProgressTracker and to the key's listener while it plays.
 */
public class MediaPlaybackUtil {

    private static final long TICK_MS = 200;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaPlayer player;
    private static String activeKey;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (player != null && activeKey != null) {
                report(activeKey, player.getCurrentPosition(), false);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public static String getActiveKey() {
        return activeKey;
    }

    public static boolean isActive(String key) {
        return key != null && key.equals(activeKey);
    }

    /**
     * position -1 on the playing key pauses it (its position is kept); otherwise the file at uri
     * plays from position ms under key, stopping whatever played before.
     */
    public static void setSource(String key, Uri uri, int position) {
        if (isActive(key) && position == -1) {
            int at = player.getCurrentPosition();
            stop();
            report(key, at, true);
            return;
        }
        stop();
        try {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(uri.getPath());
            mediaPlayer.prepare();
            mediaPlayer.seekTo(Math.max(position, 0));
            mediaPlayer.setOnCompletionListener(mp -> {
                stop();
                report(key, 0, true);
            });
            mediaPlayer.start();
            player = mediaPlayer;
            activeKey = key;
            handler.postDelayed(tick, TICK_MS);
        } catch (Exception e) {
            LiveChatUtil.log(e);
            report(key, Math.max(position, 0), true);
        }
    }

    private static void stop() {
        handler.removeCallbacks(tick);
        if (player != null) {
            player.release();
        }
        player = null;
        activeKey = null;
    }

    private static void report(String key, int position, boolean idle) {
        ProgressTracker.setProgress(key, position);
        ProgressTracker.ProgressListener listener = ProgressTracker.getListener(key);
        if (listener != null) {
            listener.update(position, idle);
        }
    }
}
