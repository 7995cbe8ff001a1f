/*
 * Gives every TextView built in code the SdkColors.TEXT_COLOR text colour and a size chosen by the
 * caller.
 */
package cn.sy233;

import android.content.Context;
import android.widget.TextView;

/**
 * Views built in code, without layouts.
 */
public class ViewFactory {
    /**
     * 文字大小单位为sp
     */
    public static TextView createTextView(Context context, String text, float textSize) {
        TextView textView = new TextView(context);
        textView.setText(text);
        // The one-argument setTextSize works in sp, so 12f means 12 sp.
        textView.setTextSize(textSize);
        textView.setTextColor(SdkColors.TEXT_COLOR);
        return textView;
    }
}
