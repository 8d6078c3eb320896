package linguist;

import java.util.HashMap;
import java.util.Map;

/**
 * Conversions of placeables (text inserted from the placeables popup).
 */
public class Placeables {

    private static Map<String, String> conversions = new HashMap<>();

    public static void loadPlaceables() {
        conversions.clear();
    }

    /** The converted placeable, or null when there is none. */
    public static String getConvertedPlaceable(String key) {
        return conversions.get(key);
    }
}
