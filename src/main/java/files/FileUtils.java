package files;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.zoho.livechat.android.utils.LiveChatUtil;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Files of the chat parts: images shown from a URL or a local file.
 */
public class FileUtils {

    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Shows the image at url (http(s), file: or a path) in the view with rounded corners of radius px. */
    public static void loadRoundedImage(ImageView view, String url, float radius) {
        view.setTag(url);
        Handler main = new Handler(Looper.getMainLooper());
        LOADER.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = decode(url);
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
            Bitmap image = bitmap;
            main.post(() -> {
                // A rebind of a recycled view to another url drops this result.
                if (image != null && url.equals(view.getTag())) {
                    RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(view.getResources(), image);
                    drawable.setCornerRadius(radius);
                    view.setImageDrawable(drawable);
                }
            });
        });
    }

    public static void loadImage(ImageView view, String url, float radius) {
        loadRoundedImage(view, url, radius);
    }

    private static Bitmap decode(String url) throws Exception {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return BitmapFactory.decodeFile(url.startsWith("file:") ? android.net.Uri.parse(url).getPath() : url);
        }
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                return null;
            }
            try (InputStream in = response.body().byteStream()) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    // ---- saving and sharing the image viewer's files ----

    /**
     * Saves a copy of the file (or, without one, of the content at uri) under fileName in the
     * shared Pictures folder: through MediaStore from Android 10 on, as a file before that (which
     * needs the storage permission). Returns where it went, or null when nothing was saved.
     */
    public static Uri saveFile(Context context, Uri uri, String fileName, File file) {
        try (InputStream in = file != null ? new FileInputStream(file)
                : uri != null ? context.getContentResolver().openInputStream(uri) : null) {
            if (in == null) {
                return null;
            }
            String mimeType = getMimeType(fileName, null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                Uri saved = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (saved == null) {
                    return null;
                }
                try (OutputStream out = context.getContentResolver().openOutputStream(saved)) {
                    copy(in, out);
                }
                return saved;
            }
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            folder.mkdirs();
            File saved = new File(folder, fileName);
            try (OutputStream out = new FileOutputStream(saved)) {
                copy(in, out);
            }
            MediaScannerConnection.scanFile(context, new String[]{saved.getPath()}, new String[]{mimeType}, null);
            return Uri.fromFile(saved);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * Offers the file to other apps through the share sheet. The type is mimeType, or else the one
     * of fileName's extension (a name or just ".jpg"), or else any image.
     */
    public static void shareFile(Context context, String fileName, String mimeType, File file) {
        if (file == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".chatfiles", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(fileName, mimeType));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static String getMimeType(String fileName, String mimeType) {
        if (mimeType == null && fileName != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
        }
        return mimeType != null ? mimeType : "image/*";
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
    }
}
