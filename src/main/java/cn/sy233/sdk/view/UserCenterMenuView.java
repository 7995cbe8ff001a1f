/*
 * Builds a grid of user-center menu entries, four per row, by merging a fixed set of built-in
 * entries with extra entries that are passed in or read back from SessionStore. refreshMenus
 * assembles the list, sorts it, persists it and calls layoutRows, which creates one view per entry
 * through createItemView. Each entry view carries its list index as its tag and shows a red dot
 * while the entry is marked new. onClick clears that mark, refreshes the dots, saves the new state
 * and the showDot flag, then passes the entry to the registered MenuClickListener. The child views
 * and menuItems must stay in step, because dots and clicks are resolved through both.
 */
package cn.sy233.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sy233.CallbackCenter;
import cn.sy233.ChannelUtil;
import cn.sy233.DensityUtil;
import cn.sy233.SdkColors;
import cn.sy233.ViewFactory;
import cn.sy233.ImageLoader;
import cn.sy233.SessionStore;
import cn.sy233.sdk.usercenter.model.MenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click listener for every entry view, so one onClick method serves all entries.
 */
public class UserCenterMenuView extends LinearLayout implements View.OnClickListener {
    /**
     * 资讯菜单
     */
    public static final int MENU_INFORMATION = 1;
    /**
     * 钱包菜单
     */
    public static final int MENU_WALLET = 2;
    /**
     * 礼包菜单
     */
    public static final int MENU_GIFT = 3;
    /**
     * 设置
     */
    public static final int MENU_SETTING = 4;

    /**
     * SessionStore key for the information entry; when nothing is stored under it, refreshMenus
     * uses a built-in default entry instead.
     */
    public static final String INFORM_MENU_KEY = "inform_menuKey";
    public float itemHeight = 43f;
    public float itemSpacing = 15f;
    public float rowSpacing = 15f;

    /**
     * Receives the clicked entry after its new mark has been cleared and saved; it may stay null,
     * in which case clicks only update the dots and the stored state.
     */
    private MenuClickListener menuClickListener;
    /**
     * Merged and sorted entries on screen; an entry's position here is the tag of its view, so
     * this list must not be reordered without rebuilding the views.
     */
    private List<MenuItem> menuItems;
    /**
     * Built-in entries keyed by the MENU_ constants, created again on every refreshMenus call.
     */
    private Map<Integer, MenuItem> itemMap;
    /**
     * SessionStore key under which the merged entry list is saved, and from which refreshMenus
     * reads when it is called with null.
     */
    private final String saveKey = "menuKey";

    private static final AtomicInteger idCounter = new AtomicInteger(1);

    public interface MenuClickListener {
        void onMenuClick(MenuItem menuItem);
    }

    public void setOnMenuClick(MenuClickListener listener) {
        this.menuClickListener = listener;
    }

    class MenuItemHolder {
        public String name;
        public String iconPath;
        public RelativeLayout rootLayout;
        public TextView titleView;
        public ImageView iconView;
        public int id;

        public MenuItemHolder(String name, String iconPath, int id) {
            this.name = name;
            this.iconPath = iconPath;
            this.id = id;
        }
    }

    boolean loaded = false;

    public UserCenterMenuView(Context context) {
        this(context, null);
    }

    public UserCenterMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the menu is already built from saved or default entries by
     * the time construction returns.
     */
    public UserCenterMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        refreshMenus(null);
    }

    /**
     * A null argument reuses the saved list, or the built-in entries when nothing is saved. Any
     * list only contributes entries whose isorgmenu is false, because the built-ins always come
     * from itemMap.
     */
    public void refreshMenus(List<MenuItem> menuItems) {
        // Old rows are removed first because layoutRows only appends rows.
        removeAllViews();
        itemMap = new HashMap<>();
        this.menuItems = new ArrayList<>();
        // Only the information entry can be overridden from the store; wallet, gift and setting
        // are created fresh on each call.
        MenuItem inform = (MenuItem) SessionStore.getInstance().get(INFORM_MENU_KEY, new MenuItem("资讯", "", true, "sy233_information", "", MENU_INFORMATION, 0, false));
        itemMap.put(MENU_INFORMATION, inform);
        itemMap.put(MENU_WALLET, new MenuItem("钱包", "", true, "sy233wallet", "", MENU_WALLET, 1, false));
        itemMap.put(MENU_GIFT, new MenuItem("礼包", "", true, "sy233_gift", "", MENU_GIFT, 2, false));
        itemMap.put(MENU_SETTING, new MenuItem("设置", "", true, "sy233_setting", "", MENU_SETTING, 10, false));

        if (menuItems == null) {
            menuItems = getSaveMenus();
            if (menuItems == null || menuItems.size() == 0) {
                menuItems = new ArrayList<>();
                // The fallback copies the four built-ins, which then pass through the same
                // isorgmenu filter as any other entry.
                for (Integer integer : itemMap.keySet()) {
                    menuItems.add(itemMap.get(integer));
                }
            }

        }
        for (Map.Entry<Integer, MenuItem> entry : itemMap.entrySet()) {
            this.menuItems.add(entry.getValue());
        }
        // 内置菜单已由itemMap提供，这里只追加非内置菜单
        for (MenuItem menuItem : menuItems) {
            if (!menuItem.isorgmenu) {
                this.menuItems.add(menuItem);
            }
        }
        // The list is stored before sorting; order in storage does not matter, because every
        // refresh sorts again.
        saveMenus();
        // Sorts ascending by the sort field; Collections.sort is stable, so entries with equal
        // sort values keep their insertion order.
        Collections.sort(this.menuItems, new Comparator<MenuItem>() {
            @Override
            public int compare(MenuItem lhs, MenuItem rhs) {
                return compareMenuItems(lhs, rhs);
            }


            public int compareMenuItems(MenuItem md1, MenuItem md2) {
                return md1.sort - md2.sort;
            }
        });
        layoutRows();
    }

    private void saveMenus() {
        SessionStore.getInstance().put(saveKey, menuItems);
    }

    private List<MenuItem> getSaveMenus() {
        return (List<MenuItem>) SessionStore.getInstance().get(saveKey, new ArrayList<MenuItem>());
    }

    /**
     * Must run after removeAllViews, as refreshMenus does, or new rows pile up below the old ones.
     * With 6 entries, indices 0 to 3 fill the first row, 4 and 5 start the second, and two
     * placeholders pad it to four cells. With 0 entries no row is created and no placeholder is
     * added, since 0 % 4 is 0.
     */
    public void layoutRows() {
        LinearLayout row = null;
        for (int i = 0; i < menuItems.size(); i++) {
            // 每4个项目创建一个新的水平布局
            if (i % 4 == 0) {
                // 创建一个横向排列的LinearLayout作为一个行
                row = new LinearLayout(this.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, DensityUtil.dip2px(this.getContext(), 10), 0, 0); // 设置10dp的上边距
                row.setLayoutParams(params);
                row.setGravity(Gravity.CENTER);
                // 将行添加到主布局中
                this.addView(row);

            }

            // 将项目添加到当前行
            View child = createItemView(i);
            row.addView(child);
        }

        // 如果最后一行的项目少于4个，添加占位View
        if (menuItems.size() % 4 != 0) {
            // Placeholders take the same weight of 1 as real items, so entries in a short last row
            // keep the column width of full rows.
            int placeholderCount = 4 - (menuItems.size() % 4);
            for (int j = 0; j < placeholderCount; j++) {
                // 创建一个占位的空布局
                LinearLayout emptyLayout = new LinearLayout(this.getContext());
                LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f);
                emptyLayout.setLayoutParams(emptyParams);
                View view = new View(this.getContext());
                view.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dip2px(this.getContext(), 60), DensityUtil.dip2px(this.getContext(), 40)));
                emptyLayout.addView(view);
                row.addView(emptyLayout);
            }
        }
    }

    /**
     * Index i becomes the view's tag so that onClick can map the clicked view back to menuItems.
     */
    private View createItemView(int i) {
        final MenuItem menuItem = menuItems.get(i);
        LinearLayout item = new LinearLayout(getContext());
        item.setTag(i);
        item.setOnClickListener(this);
        item.setId(menuItem.id);
        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        item.setGravity(Gravity.CENTER);
        item.setOrientation(LinearLayout.VERTICAL);
        FrameLayout ll = new FrameLayout(getContext());
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View dot = new View(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(DensityUtil.dip2px(getContext(), 12), DensityUtil.dip2px(getContext(), 12));
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        dot.setLayoutParams(params);
        dot.setBackgroundResource(ChannelUtil.getDrawableId(getContext(), "sy233red_dot"));
        // 红点的id由菜单id派生，供refreshDots查找
        dot.setId(menuItem.id * 11);
        dot.setVisibility(menuItem.isnew ? View.VISIBLE : View.GONE);
        ImageView img = new ImageView(getContext());
        img.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dip2px(getContext(), 40), DensityUtil.dip2px(getContext(), 40)));
        // Built-in entries resolve iconpath as a drawable name through ChannelUtil; other entries
        // load iconpath as an image through ImageLoader.
        if (menuItem.isorgmenu) {
            img.setImageResource(ChannelUtil.getImageId(getContext(), menuItem.iconpath));
        } else {

            ImageLoader.getInstance().displayImage(menuItem.iconpath, img, true);
        }
        ll.addView(img);
        ll.addView(dot);
        item.addView(ll);
        TextView textView = ViewFactory.createTextView(getContext(), menuItem.name, 14f);
        // Labels are fixed at 60dp wide and centered, the same width as the placeholder views.
        textView.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dip2px(getContext(), 60), ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(0, DensityUtil.dip2px(getContext(), 3), 0, 0);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(SdkColors.TEXT_COLOR);
        item.addView(textView);
        return item;
    }

    /**
     * Finds each dot by id * 11 inside this view. It needs the views that layoutRows built for the
     * current menuItems, or findViewById returns null.
     */
    public void refreshDots() {
        for (int i = 0; i < menuItems.size(); i++) {
            MenuItem item = menuItems.get(i);
            findViewById(item.id * 11).setVisibility(item.isnew ? VISIBLE : GONE);

        }
    }

    /**
     * Publishes "true" if at least one entry is still new and "false" otherwise, both to
     * SessionStore and as a showDot event through CallbackCenter.
     */
    private void saveShowDot() {
        String showDot = "false";
        for (MenuItem menuItem : menuItems) {
            if (menuItem.isnew) {
                showDot = "true";
                break;
            }
        }
        SessionStore.getInstance().put("showDot", showDot);
        CallbackCenter.getInstance().dispatch("showDot", true, showDot);
    }

    @Override
    public void onClick(View v) {
        // The tag is the list index set in createItemView.
        int index = Integer.valueOf(v.getTag().toString());
        menuItems.get(index).isnew = false;
        refreshDots();
        saveShowDot();
        // Saving after isnew is cleared keeps the mark cleared for entries that the next refresh
        // takes from the saved list.
        saveMenus();
        if (menuClickListener != null) {
            menuClickListener.onMenuClick(menuItems.get(index));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
