/*
 * Supplies platform services to the library: an HTTP client from HttpClientFactory, and the text
 * of bundled raw resources looked up by name.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import com.amazonaws.ivs.broadcast.net.HttpClient;
import com.amazonaws.ivs.broadcast.net.HttpClientFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

class Platform {
    public static final String LIBRARY_NAME = "broadcastcore";

    static HttpClient createHttpClient(Context context) {
        return HttpClientFactory.create(context);
    }

    static String readResource(Context context, String filename) {
        try {
            int resId;
            // Exactly ten fixed names map to raw resources; any other name, including one that
            // differs only in case, is logged and yields null.
            switch (filename) {
                case "es2_base":
                    resId = R.raw.es2_base;
                    break;
                case "es2_bgra_bgra":
                    resId = R.raw.es2_bgra_bgra;
                    break;
                case "es2_bgra_nv12":
                    resId = R.raw.es2_bgra_nv12;
                    break;
                case "es2_nv12_nv12":
                    resId = R.raw.es2_nv12_nv12;
                    break;
                case "es2_nv12_bgra":
                    resId = R.raw.es2_nv12_bgra;
                    break;
                case "es3_base":
                    resId = R.raw.es3_base;
                    break;
                case "es3_bgra_bgra":
                    resId = R.raw.es3_bgra_bgra;
                    break;
                case "es3_bgra_nv12":
                    resId = R.raw.es3_bgra_nv12;
                    break;
                case "es3_nv12_nv12":
                    resId = R.raw.es3_nv12_nv12;
                    break;
                case "es3_nv12_bgra":
                    resId = R.raw.es3_nv12_bgra;
                    break;
                default:
                    Logging.e("Read resource error, no resource lookup, name=" + filename);
                    return null;
            }

            InputStream stream = context.getResources().openRawResource(resId);
            // A stream that reports zero available bytes gives null rather than an empty string.
            if (stream.available() > 0) {
                StringBuilder sb = new StringBuilder();
                String newLine = "\n";
                Charset charset = Charset.defaultCharset();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
                    // readLine strips line endings, so each line is ended again with "\n":
                    // "a\r\nb" becomes "a\nb\n".
                    for (String line; (line = reader.readLine()) != null; ) {
                        sb.append(line).append(newLine);
                    }
                }
                return sb.toString();
            }
        }
        catch (Exception e) {
            // Any failure while opening or reading, such as a missing resource, is logged and ends
            // in null.
            Logging.e("Read resource exception, name=" + filename + " : " + e);
        }

        return null;
    }
}
