/*
 * Fills a ListView with the saved account-password logins and reports the one the user taps. show
 * filters LoginManager2's saved models and keeps them in a list parallel to the displayed names.
 * It installs a new adapter and click listener on every call, while hide only hides the view.
 */
package cn.sy233;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.sy233.sdk.usercenter.model.LoginModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录弹框的历史账号列表: 在给定的 ListView 里列出保存的账号登录记录。
 */
public class AccountHistoryPopup {

    public interface OnHistoryItemListener {
        void onAccountSelected(LoginModel account);
    }

    private final Activity activity;
    private final ListView listView;
    private OnHistoryItemListener listener;

    public AccountHistoryPopup(Activity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    public void setOnHistoryItemListener(OnHistoryItemListener listener) {
        this.listener = listener;
    }

    public void show() {
        // models and names are filled together, so a list position is also an index into models.
        final List<LoginModel> models = new ArrayList<LoginModel>();
        List<String> names = new ArrayList<String>();
        for (LoginModel model : LoginManager2.getInstance(activity).getLoginModels()) {
            // 只列出账号密码登录的记录, 选中后可填入账号和密码
            if (model.loginType == 1) {
                models.add(model);
                names.add(model.uName);
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener set, a tap is ignored and the list stays visible.
                if (listener != null) {
                    listener.onAccountSelected(models.get(position));
                }
            }
        });
        listView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        listView.setVisibility(View.GONE);
    }
}
