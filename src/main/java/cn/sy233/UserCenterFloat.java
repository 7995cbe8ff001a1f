/*
 * Adds a floating user-centre button to an Activity's content view and keeps its red dot in step
 * with the "showDot" value. The constructor removes any earlier button with the same view tag,
 * builds the button and dot, and applies the current SessionStore value. It then registers with
 * CallbackCenter under the tag, so later "showDot" callbacks reach onShowDot. Each show call
 * builds a new instance.
 */
package cn.sy233;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;

/**
 * 悬浮按钮：加在游戏Activity的内容区上（无需悬浮窗权限），点击打开用户中心；
 * "showDot"为"true"时显示红点。
 */
public class UserCenterFloat {
    private static final String TAG = "UserCenterFloat";
    /**
     * Created in the constructor before the first onShowDot call, which needs it.
     */
    private final View dotView;

    public static void show(Activity activity) {
        new UserCenterFloat(activity);
    }

    private UserCenterFloat(final Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // 再次登录时替换旧按钮
        View old = content.findViewWithTag(TAG);
        if (old != null) {
            content.removeView(old);
        }
        FrameLayout floatView = new FrameLayout(activity);
        floatView.setTag(TAG);
        TextView button = ViewFactory.createTextView(activity, "用户中心", 12f);
        int pad = DensityUtil.dip2px(activity, 8);
        button.setPadding(pad, pad, pad, pad);
        // The button gets a translucent background of its own, so the frame around it stays
        // transparent.
        button.setBackgroundColor(0xCCFFFFFF);
        floatView.addView(button);
        dotView = new View(activity);
        int dotSize = DensityUtil.dip2px(activity, 10);
        dotView.setBackgroundResource(ChannelUtil.getDrawableId(activity, "sy233red_dot"));
        // The dot is 10 dp square and pinned to the top right corner of the frame, over the
        // button.
        floatView.addView(dotView, new FrameLayout.LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.RIGHT));
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UserCenterDialog().show(activity.getFragmentManager(), UserCenterDialog.TAG);
            }
        });
        // Placed at the left edge, vertically centred, and sized to its content.
        content.addView(floatView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // The stored value is applied before registering, so the dot is correct even if no
        // callback ever comes. A missing value counts as "false".
        onShowDot((String) SessionStore.getInstance().get("showDot", "false"));
        CallbackCenter.getInstance().register(TAG, this);
    }

    @CallbackMethad(id = "showDot")
    private void onShowDot(String show) {
        // Any value other than exactly "true", including null, hides the dot.
        dotView.setVisibility("true".equals(show) ? View.VISIBLE : View.GONE);
    }
}
