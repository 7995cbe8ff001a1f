/*
 * Holds the text colour that ViewFactory.createTextView gives every TextView.
 */
package cn.sy233;

/**
 * Colours of the views the SDK builds in code.
 */
public class SdkColors {
    public static final int TEXT_COLOR = 0xFF333333;
}
