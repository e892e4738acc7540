package serialization;

import com.google.gson.Gson;

/** The one Gson instance of the chat parts. */
public class GsonHolder {
    private static final Gson GSON = new Gson();

    public static Gson get() {
        return GSON;
    }
}
