/*
 * Lets a listener intercept the back key before Dialog's own handling, which would otherwise
 * cancel a cancelable dialog.
 */
package cn.sy233;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog that first offers back presses to its listener.
 */
public class ThemedDialog extends Dialog {
    private OnBackPressListener backPressListener;

    public interface OnBackPressListener {
        /**
         * Returns true when the press is consumed.
         */
        boolean onBackPressed();
    }

    public ThemedDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setBackPressListener(OnBackPressListener listener) {
        backPressListener = listener;
    }

    @Override
    public void onBackPressed() {
        // With no listener, or a listener that returns false, the press falls through to
        // Dialog.onBackPressed. Passing null to setBackPressListener removes the listener.
        if (backPressListener != null && backPressListener.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
