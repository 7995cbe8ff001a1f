/*
 * The menu dialog opened by UserCenterFloat, built in code around a UserCenterMenuView whose
 * clicks come back to onMenuClick. The settings entry opens AccountSecurityDialog. The information
 * entry, and any other entry with a url, open InfoWebDialog. Every other entry does nothing.
 */
package cn.sy233;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sy233.sdk.usercenter.model.MenuItem;
import cn.sy233.sdk.view.UserCenterMenuView;

/**
 * 用户中心：悬浮按钮打开的菜单弹框
 */
public class UserCenterDialog extends BaseDialogFragment implements UserCenterMenuView.MenuClickListener {
    public static final String TAG = "UserCenterDialog";

    @Override
    public String getDialogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UserCenterMenuView menuView = new UserCenterMenuView(inflater.getContext());
        // 15 dp of padding on each side, converted to pixels for this screen.
        int pad = DensityUtil.dip2px(activity, 15);
        menuView.setPadding(pad, pad, pad, pad);
        menuView.setOnMenuClick(this);
        initContentView(menuView);
        return menuView;
    }

    @Override
    public void onMenuClick(MenuItem menuItem) {
        if (menuItem.id == UserCenterMenuView.MENU_SETTING) {
            new AccountSecurityDialog().show(getFragmentManager(), "AccountSecurityDialog");
        } else if (menuItem.id == UserCenterMenuView.MENU_INFORMATION || !TextUtils.isEmpty(menuItem.url)) {
            // 资讯的url为空时由InfoWebDialog请求资讯地址; 其他菜单打开其url
            String title = TextUtils.isEmpty(menuItem.title) ? menuItem.name : menuItem.title;
            InfoWebDialog.newInstance(title, menuItem.url).show(getFragmentManager(), "InfoWebDialog");
        }
    }
}
