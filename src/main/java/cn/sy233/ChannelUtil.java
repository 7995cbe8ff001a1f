/*
 * Every lookup is Resources.getIdentifier against the app's own package, so a name that is not
 * found gives 0 instead of an exception.
 */
package cn.sy233;

import android.content.Context;

/**
 * Looks resources up by name in the app package.
 */
public class ChannelUtil {
    private static int find(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * getId, getIdentifier and getViewId all search the id type and return the same value;
     * getDrawableId and getImageId likewise share the drawable type.
     */
    public static int getId(Context context, String name) {
        return find(context, name, "id");
    }

    public static int getIdentifier(Context context, String name) {
        return find(context, name, "id");
    }

    public static int getViewId(Context context, String name) {
        return find(context, name, "id");
    }

    public static int getLayoutId(Context context, String name) {
        return find(context, name, "layout");
    }

    public static int getStyleId(Context context, String name) {
        return find(context, name, "style");
    }

    public static int getDrawableId(Context context, String name) {
        return find(context, name, "drawable");
    }

    public static int getImageId(Context context, String name) {
        return find(context, name, "drawable");
    }

    public static int getStringId(Context context, String name) {
        return find(context, name, "string");
    }

    public static String getString(Context context, String name) {
        int id = getStringId(context, name);
        // A missing string gives an empty result, because passing id 0 to getString would throw.
        return id == 0 ? "" : context.getString(id);
    }
}
