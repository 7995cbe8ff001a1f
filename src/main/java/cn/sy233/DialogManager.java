/*
 * Tracks the open SDK dialogs in the order they were added, with the last one as the top.
 */
package cn.sy233;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK dialogs that are open now.
 */
public class DialogManager {
    private static final DialogManager INSTANCE = new DialogManager();
    private final List<BaseDialogFragment> dialogs = new ArrayList<>();

    public static DialogManager getInstance() {
        return INSTANCE;
    }

    public void add(BaseDialogFragment dialog) {
        dialogs.add(dialog);
    }

    /**
     * A dialog closed on top of another does not resume the one below, so the SDK dialog now on
     * top gets onResume here (if it is resumed) to redraw after its child dialog.
     */
    public void remove(BaseDialogFragment dialog) {
        // Only the first occurrence is removed, and removing a dialog that is not in the list
        // still resumes the current top.
        dialogs.remove(dialog);
        if (!dialogs.isEmpty()) {
            BaseDialogFragment top = dialogs.get(dialogs.size() - 1);
            if (top.isResumed()) {
                top.onResume();
            }
        }
    }

    public int getCount() {
        return dialogs.size();
    }

    public void dismissAll() {
        // Iterates a copy, since dismissing may remove dialogs from the list while the loop runs.
        for (BaseDialogFragment dialog : new ArrayList<>(dialogs)) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
