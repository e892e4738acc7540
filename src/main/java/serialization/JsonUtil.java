/*
 * Parsing hands the text to Gson's JsonParser and then to toValue, which walks the tree
 * recursively and rebuilds it from Hashtables, ArrayLists and boxed values; toJson writes any
 * value back through the shared Gson instance.
 */
package serialization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * The one JSON helper: JSON objects become Hashtables with String keys, arrays ArrayLists,
 * whole numbers Integer or Long (so that Integer.parseInt(value.toString()) works), other numbers
 * Double; JSON nulls are dropped, since a Hashtable cannot hold them.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static Object fromJson(String json) {
        return toValue(JsonParser.parseString(json));
    }

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    private static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            Hashtable<String, Object> table = new Hashtable<>();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                Object value = toValue(entry.getValue());
                if (value != null) {
                    table.put(entry.getKey(), value);
                }
            }
            return table;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : element.getAsJsonArray()) {
                // Array items are added even when null, since ArrayList can hold them; only object
                // members are skipped.
                list.add(toValue(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            // A scale of zero or less means no fraction as written: "12" and "1E3" (scale -3,
            // value 1000) take this branch, while "12.0" has scale 1 and becomes the Double 12.0.
            if (number.scale() <= 0) {
                long whole = number.longValue();
                // The (Object) casts keep the conditional from widening the int to long; 42
                // survives the int round trip and is an Integer, while 5000000000 does not and
                // stays a Long.
                return whole == (int) whole ? (Object) (int) whole : (Object) whole;
            }
            return number.doubleValue();
        }
        return primitive.getAsString();
    }
}
