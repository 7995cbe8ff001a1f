/*
 * Builds loading, message and input dialogs without showing them, so callers call show()
 * themselves. createDialog maps each Android button to 0 or 1 through report. showInputDialog
 * takes over the positive button once the dialog is shown.
 */
package cn.sy233;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Plain dialogs of the SDK. In the message and input dialogs the positive button reports which 0
 * and the negative one which 1; an empty label hides its button.
 */
public class DialogUtil {

    public interface InputDialogListener {
        void onClick(EditText input, int which);
    }

    public static Dialog createLoadingDialog(Activity activity, String msg) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(40, 30, 40, 30);
        layout.addView(new ProgressBar(activity));
        TextView tip = new TextView(activity);
        // The text view's id is found by name, so it is 0 when no id resource named tipTextView
        // exists.
        tip.setId(ChannelUtil.getIdentifier(activity, "tipTextView"));
        tip.setText(msg);
        layout.addView(tip);
        Dialog dialog = new Dialog(activity);
        // Back and outside taps cannot close this dialog, so the caller must dismiss it.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
        adjustPosition(dialog, activity);
        return dialog;
    }

    public static void adjustPosition(Dialog dialog, Activity activity) {
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    public static Dialog createDialog(Activity activity, String msg, String negative, String positive,
            final DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg);
        // With both labels empty the dialog has no buttons and shows only the message.
        if (!TextUtils.isEmpty(positive)) {
            builder.setPositiveButton(positive, report(listener, 0));
        }
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, report(listener, 1));
        }
        return builder.create();
    }

    public static Dialog showMessageDialog(Activity activity, String msg, String negative, String positive,
            DialogInterface.OnClickListener listener) {
        // Same as createDialog; the returned dialog is not shown here.
        return createDialog(activity, msg, negative, positive, listener);
    }

    /**
     * The positive button leaves the dialog open, so the listener can ask again.
     */
    public static Dialog showInputDialog(Activity activity, String title, String negative, String positive,
            final InputDialogListener listener) {
        final EditText input = new EditText(activity);
        // A null positive listener still creates the button; its click handling is replaced in
        // onShow.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(input)
                .setPositiveButton(positive, null)
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        // listener is used without a null check, so showInputDialog needs a
                        // non-null listener.
                        listener.onClick(input, 1);
                    }
                }).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface d) {
                // getButton returns the button only after the dialog is shown, which is why this
                // runs in onShow. The replacement listener skips AlertDialog's built-in dismiss on
                // click.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        listener.onClick(input, 0);
                    }
                });
            }
        });
        return dialog;
    }

    private static DialogInterface.OnClickListener report(final DialogInterface.OnClickListener listener, final int which) {
        return new DialogInterface.OnClickListener() {
            // The Android button constant is ignored and the fixed which is reported instead; with
            // a null listener a click only closes the dialog.
            public void onClick(DialogInterface dialog, int button) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };
    }
}
