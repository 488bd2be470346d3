package jp.valdefen.app;

import android.app.Activity;
import android.content.Context;

/**
 * Resources looked up by name in the app's own package, so that library code needs no R of the
 * app.
 */
public class AppResource {
    /** Every name that the code looks up, by type. */
    private static final String[][] REQUIRED = {
            {"string", "app_name"},
            {"string", "valdefen_app_scheme"},
            {"string", "valdefen_app_scheme_host"},
            {"string", "notification_channel_id"},
            {"string", "notification_channel_name"},
            {"drawable", "ic_notification0"},
            {"drawable", "ic_notification_large"},
    };

    public static int getStringResourceId(String name, Context context) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    public static int getDrawableResourceId(String name, Context context) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static String getString(String name, Context context) {
        return context.getString(getStringResourceId(name, context));
    }

    /**
     * Stops the start with the names that are missing, rather than failing later where one is
     * used.
     */
    public static void checkResource(Activity activity) {
        StringBuilder missing = new StringBuilder();
        for (String[] resource : REQUIRED) {
            if (activity.getResources().getIdentifier(resource[1], resource[0], activity.getPackageName()) == 0) {
                missing.append(' ').append(resource[0]).append('/').append(resource[1]);
            }
        }
        if (missing.length() > 0) {
            throw new IllegalStateException("Missing resources:" + missing);
        }
    }
}
