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
}
