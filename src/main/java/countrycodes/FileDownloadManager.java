/*
 * Downloads chat attachments over HTTP into a chat_files folder of the app's files directory, with
 * at most two running at once. Each download is keyed by message id in a shared map from before it
 * is queued until its end is delivered, so duplicates are skipped and cancel can interrupt it. A
 * worker streams the body to the file, reporting percent progress, then stores the local copy on
 * the message's record. Any failure deletes the file. Listeners get progress and the end through
 * posts to the main thread.
 */
package countrycodes;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import model.ChatAttachment;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import store.ChatDatabase;

/**
 * Downloads chat files from the chat server into the app's files (also named
 * FileTransferManager). A finished download is recorded on its message in the chat store (its
 * local copy; for audio also its length), so that the message's row offers to open or play it.
 */
public class FileDownloadManager {

    /** Told, on the main thread, a download's progress (0-100) and its end. */
    public interface DownloadListener {
        void onProgress(String messageId, int progress);

        void onFinished(String messageId, boolean success);
    }

    private static FileDownloadManager instance;

    private final OkHttpClient client = new OkHttpClient();
    /**
     * Two worker threads, and any further downloads wait in the queue but already count as
     * downloading.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Maps a message id to its queued or running task. It is touched from callers' threads and the
     * main thread.
     */
    private final Map<String, Future<?>> downloads = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener may add or remove itself while callbacks iterate.
     */
    private final CopyOnWriteArrayList<DownloadListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized FileDownloadManager getInstance() {
        if (instance == null) {
            instance = new FileDownloadManager();
        }
        return instance;
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DownloadListener listener) {
        listeners.remove(listener);
    }

    public boolean isDownloading(String messageId) {
        return downloads.containsKey(messageId);
    }

    /** Stops the message's download; its partial file is removed. */
    public void cancel(String messageId) {
        Future<?> download = downloads.remove(messageId);
        if (download != null) {
            // True interrupts a running worker, and fetch then returns false at its next chunk, so
            // the task deletes the file. A task not yet started never runs.
            download.cancel(true);
        }
    }

    /** Downloads url (size bytes) into the chat files as localFileName, unless it is already downloading. */
    public void download(String chatId, String messageId, String url, String localFileName, long size) {
        if (isDownloading(messageId)) {
            return;
        }
        Context context = MobilistenInitProvider.e();
        File file = new File(new File(context.getFilesDir(), "chat_files"), localFileName);
        // Registered before it starts, so that a row bound at once shows it downloading.
        FutureTask<Void> task = new FutureTask<>(() -> {
            boolean success = false;
            try {
                // record runs only after a complete fetch, and a failed store update also counts
                // as a failed download.
                success = fetch(url, file, messageId, size) && record(context, messageId, file);
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
            if (!success) {
                file.delete();
            }
            boolean finished = success;
            main.post(() -> {
                // Removed just before onFinished, so a listener checking isDownloading there sees
                // false.
                downloads.remove(messageId);
                for (DownloadListener listener : listeners) {
                    listener.onFinished(messageId, finished);
                }
            });
        }, null);
        downloads.put(messageId, task);
        executor.execute(task);
    }

    private boolean fetch(String url, File file, String messageId, long size) throws Exception {
        file.getParentFile().mkdirs();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return false;
            }
            // A given size wins over the header. For example, with size 0, a Content-Length of
            // 1000 and 250 bytes read, progress is 25. With no length known, progress is -1.
            long total = size > 0 ? size : response.body().contentLength();
            try (InputStream in = response.body().byteStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Checked only between reads.
                    if (Thread.currentThread().isInterrupted()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    // Capped at 100 in case the body exceeds the given size.
                    int progress = total > 0 ? (int) Math.min(100, done * 100 / total) : -1;
                    main.post(() -> {
                        for (DownloadListener listener : listeners) {
                            listener.onProgress(messageId, progress);
                        }
                    });
                }
            }
        }
        return true;
    }

    private boolean record(Context context, String messageId, File file) {
        // A non-null result from updateMessage is taken as success.
        return ChatDatabase.getInstance(context).updateMessage(messageId, message -> {
            ChatAttachment.LocalMedia local = new ChatAttachment.LocalMedia(file.getPath(), file.length(), null, null);
            ChatAttachment.MessageMedia media = message.getMedia();
            // Audio files also store their length.
            if (media != null && media.getContentType() != null && media.getContentType().startsWith("audio")) {
                long duration = audioLength(file);
                // For example, 125000 ms gives a total size of "125000" and a status of "2:05".
                local.setTotalSize(String.valueOf(duration));
                local.setStatusText(duration / 60000 + ":" + String.format("%02d", duration / 1000 % 60));
            }
            message.setLocalMedia(local);
            return kotlin.Unit.INSTANCE;
        }) != null;
    }

    private static long audioLength(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getPath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The duration is in milliseconds, and a missing or unreadable value gives 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            LiveChatUtil.log(e);
            return 0;
        } finally {
            try {
                // A failure here is ignored so it cannot replace the returned length.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
