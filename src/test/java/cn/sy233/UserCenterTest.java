/*
 * Robolectric tests of the user centre UI: the floating entry and its dot, the menu view's row
 * layout and clicks, the menu's links to the security and information dialogs, and InfoWebDialog's
 * URL and back button. Each test starts from TestSupport.activity(), so the session and open
 * dialogs are reset first.
 */
package cn.sy233;

import static cn.sy233.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.sy233.sdk.SYAPI;
import cn.sy233.sdk.usercenter.model.MenuItem;
import cn.sy233.sdk.view.UserCenterMenuView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    @Test
    public void floatShowsDotAndOpensCentre() throws Exception {
        Activity a = activity();
        // The dot's first state is read from the session value "showDot", so it must be set before
        // showFloat builds the float.
        SessionStore.getInstance().put("showDot", "true");
        SYAPI.showFloat(a);
        ViewGroup f = (ViewGroup) a.findViewById(android.R.id.content).findViewWithTag("UserCenterFloat");
        View dot = f.getChildAt(1);
        assertEquals(View.VISIBLE, dot.getVisibility());
        // A "showDot" dispatch through CallbackCenter changes the dot on the live view: "false"
        // gives GONE and "true" gives VISIBLE again.
        CallbackCenter.getInstance().dispatch("showDot", true, "false");
        assertEquals(View.GONE, dot.getVisibility());
        CallbackCenter.getInstance().dispatch("showDot", true, "true");
        assertEquals(View.VISIBLE, dot.getVisibility());
        // The click opens UserCenterDialog under that tag. idle() runs the fragment transaction so
        // the lookup finds it.
        f.performClick();
        idle();
        UserCenterDialog d = (UserCenterDialog) a.getFragmentManager().findFragmentByTag("UserCenterDialog");
        assertTrue(d.getView() instanceof UserCenterMenuView);
    }

    @Test
    public void menuOrdersRowsAndClearsNewDot() throws Exception {
        // A local server on a free port serves the wallet drawable as /i.png, so the menu's icon
        // download fetches a real image.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/i.png", x -> {
            byte[] b = Files.readAllBytes(Paths.get("src/main/res/drawable/sy233wallet.png"));
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        String icon = "http://127.0.0.1:" + http.getAddress().getPort() + "/i.png";
        UserCenterMenuView m = new UserCenterMenuView(activity());
        // Before refreshMenus the view holds one row.
        assertEquals(1, m.getChildCount());
        MenuItem[] clicked = new MenuItem[1];
        m.setOnMenuClick(i -> clicked[0] = i);
        m.refreshMenus(Arrays.asList(new MenuItem("论坛", "u7", false, icon, "", 7, 5, true),
                new MenuItem("客服", "u8", false, icon, "", 8, 20, false)));
        ViewGroup row1 = (ViewGroup) m.getChildAt(0), row2 = (ViewGroup) m.getChildAt(1);
        assertEquals(2, m.getChildCount());
        // Expected ids by position: four per row, with items 7 and 8 placed among the built-in ids
        // rather than appended. Row two still has four children, so it holds more than its two
        // listed ids.
        int[] ids = {1, 2, 3, 7, 4, 8};
        for (int i = 0; i < 6; i++) {
            assertEquals(ids[i], (i < 4 ? row1 : row2).getChildAt(i % 4).getId());
        }
        assertEquals(4, row2.getChildCount());
        // Clicking item 7 must hide view 77, store "false" under showDot, and pass the listener
        // the item with isnew cleared.
        assertEquals(View.VISIBLE, m.findViewById(77).getVisibility());
        m.findViewById(7).performClick();
        assertEquals(View.GONE, m.findViewById(77).getVisibility());
        assertEquals("false", SessionStore.getInstance().get("showDot"));
        assertEquals(7, clicked[0].id);
        assertFalse(clicked[0].isnew);
        // The icon's ImageView sits two levels inside item 8's view. Its drawable appears only
        // after the download from the local server finishes, hence await.
        ImageView img = (ImageView) ((ViewGroup) ((ViewGroup) m.findViewById(8)).getChildAt(0)).getChildAt(0);
        await(() -> img.getDrawable() != null);
        http.stop(0);
    }

    @Test
    public void menuOpensSettingsAndInformation() throws Exception {
        Activity a = activity();
        // Logging in first gives the session a token, which the information URL is later checked
        // to carry along with a sign parameter.
        login(a, "ucuser", "pw123456");
        FragmentManager fm = a.getFragmentManager();
        new UserCenterDialog().show(fm, "uc");
        idle();
        View menu = fm.findFragmentByTag("uc").getView();
        // Each click opens its dialog through a fragment transaction, so idle() runs before the
        // fragment is looked up by tag.
        menu.findViewById(UserCenterMenuView.MENU_SETTING).performClick();
        idle();
        assertTrue(fm.findFragmentByTag("AccountSecurityDialog") instanceof AccountSecurityDialog);
        menu.findViewById(UserCenterMenuView.MENU_INFORMATION).performClick();
        idle();
        ShadowWebView web = shadowOf(((InfoWebDialog) fm.findFragmentByTag("InfoWebDialog")).webView);
        // The page URL is loaded after an asynchronous step, so it is awaited. The URL doubles as
        // the assertion message.
        await(() -> web.getLastLoadedUrl() != null);
        assertTrue(web.getLastLoadedUrl(), web.getLastLoadedUrl().matches("http.+[?&]token=[^&]+&sign=.*"));
    }

    @Test
    public void infoWebLoadsUrlAndBackGoesBackElseCloses() throws Exception {
        Activity a = activity();
        FragmentManager fm = a.getFragmentManager();
        // The URL already has a query, so the token must be joined with "&" after a=1.
        InfoWebDialog d = InfoWebDialog.newInstance("T", "http://127.0.0.1/p?a=1");
        d.show(fm, "w");
        idle();
        ShadowWebView web = shadowOf(d.webView);
        assertTrue(web.getLastLoadedUrl().startsWith("http://127.0.0.1/p?a=1&token="));
        View back = d.getView().findViewById(R.id.back);
        // setCanGoBack picks the branch. With history, back calls goBack exactly once. Without it,
        // back dismisses the dialog, and idle() commits that so tag "w" no longer resolves.
        web.setCanGoBack(true);
        back.performClick();
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        back.performClick();
        idle();
        assertNull(fm.findFragmentByTag("w"));
    }
}
