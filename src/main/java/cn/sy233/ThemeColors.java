/*
 * Holds an ARGB colour constant for the SDK's dialogs.
 */
package cn.sy233;

public class ThemeColors {
    /**
     * Dim behind the first open SDK dialog.
     */
    public static final int DIALOG_BACKGROUND = 0x99000000;
}
