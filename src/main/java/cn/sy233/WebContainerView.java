/*
 * Lays out a title bar above a WebView. Each child gets a fixed id, so a dialog can find the back
 * and close buttons, the title and the web view without an XML layout. The title takes the width
 * left between back and close. The WebView takes the height left under the bar.
 */
package cn.sy233;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Content of the web dialogs, built in code: a title bar (back, title, close) over a WebView.
 */
public class WebContainerView extends LinearLayout {

    public WebContainerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFFFFFFF);
        // 10 dp in pixels, shared by the back and close buttons.
        int pad = DensityUtil.dip2px(context, 10);

        // 标题栏
        LinearLayout titleBar = new LinearLayout(context);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        TextView back = ViewFactory.createTextView(context, "<", 18f);
        back.setId(R.id.back);
        back.setPadding(pad, pad, pad, pad);
        TextView title = ViewFactory.createTextView(context, "", 16f);
        title.setId(R.id.sy233title);
        title.setGravity(Gravity.CENTER);
        TextView close = ViewFactory.createTextView(context, "×", 18f);
        close.setId(R.id.close);
        close.setPadding(pad, pad, pad, pad);
        titleBar.addView(back);
        // Zero width with weight 1 lets the title fill the space between the buttons and centre
        // its text there.
        titleBar.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        titleBar.addView(close);
        addView(titleBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        WebView webView = new WebView(context);
        webView.setId(R.id.wv_container);
        // JavaScript is switched on, so scripted pages run inside this view.
        webView.getSettings().setJavaScriptEnabled(true);
        // 链接在本WebView内打开，后退才有历史
        webView.setWebViewClient(new WebViewClient());
        // At least 300 dp tall, so the page keeps room even when the parent gives it little
        // height.
        webView.setMinimumHeight(DensityUtil.dip2px(context, 300));
        // Zero height with weight 1 makes the WebView fill whatever the title bar leaves.
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }
}
