/*
 * Opens ChargeDialog through SYAPI.pay for accounts whose money and coupons are set on SdkServer.
 * It checks the prices shown, how toggling money sources and coupons reprices the order, the
 * password and confirmation steps, and the code the game's pay callback gets. user() logs in and
 * then writes the money, which the pay screen reads when it opens; pay() adds the dialog and keeps
 * it in d. Every callback code is collected in codes, so a test can check all reports at the end.
 * After each test, restore puts billing back to unpaid with the normal routes.
 */
package cn.sy233;

import static cn.sy233.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.sy233.sdk.SYAPI;
import cn.sy233.sdk.usercenter.model.GameItem;
import cn.sy233.standin.BillingEndpoints;
import cn.sy233.standin.SdkServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** ChargeDialog as SYAPI.pay opens it, against the stand-in billing. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * NEED names the view that shows the amount still to pay.
     */
    private static final String PWD = "pw123456", NEED = "sy233tv_need_price";
    private final List<Integer> codes = new ArrayList<>();
    private Activity a;
    private ChargeDialog d;

    @After
    public void restore() throws Exception {
        BillingEndpoints.setPaid(false);
        BillingEndpoints.install(server());
    }

    /**
     * The values are written after login, so they arrive only through the pay screen's own balance
     * query. Each coupon n becomes id cn with a reduction of n.
     */
    private SdkServer.Account user(String name, int balance, int platform, int priv, int dis, int... coupons) throws Exception {
        a = activity();
        login(a, name, PWD);
        SdkServer.Account acc = server().account(name);
        acc.balance = balance;
        acc.platformMoney = platform;
        acc.pGameMoney = priv;
        acc.disVal = dis;
        acc.disDec = "9折";
        for (int c : coupons) acc.coupons.add(new JSONObject().put("couponId", "c" + c).put("reduceMoney", c));
        return acc;
    }

    private void pay(int price) {
        GameItem item = new GameItem();
        item.price = price;
        item.itemName = "钻石";
        SYAPI.pay(a, item, (code, msg) -> codes.add(code));
        ActionGate.reset();
        // Runs the pending add so the dialog can be found by its tag straight away.
        a.getFragmentManager().executePendingTransactions();
        d = (ChargeDialog) a.getFragmentManager().findFragmentByTag(ChargeDialog.TAG);
    }

    private String text(String name) {
        return ((TextView) d.findViewByName(name)).getText().toString();
    }

    private boolean shown(String name) {
        return d.findViewByName(name).getVisibility() == View.VISIBLE;
    }

    private void click(String name) {
        d.findViewByName(name).performClick();
        idle();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void opensWithMoneyBestCouponAndPayable() throws Exception {
        user("pay1", 300, 500, 0, 90, 100, 200);
        pay(1000);
        // Price 1000: the 200 coupon is chosen over 100, leaving 800; 90 percent of that is 720;
        // platform money takes 500, leaving 220; the balance of 300 covers it, so 0 remains.
        await(() -> text("sy233tv_coupon_name").equals("-200元") && text("sy233tv_balance").equals("-220元"));
        assertEquals("钻石 1000元 9折 720元 -500元 0元", text("sy233tv_item_name") + " " + text("sy233tv_item_price") + " "
                + text("sy233_tv_discount") + " " + text("sy233_tv_after_discount_price") + " " + text("sy233tv_platform") + " " + text(NEED));
        assertTrue(shown("ll_balance_money") && shown("sy233ll_platform") && shown("tv_coupon_layout2"));
        assertFalse(shown("sy233ll_private_money") || shown("sy233ll_thrid_pay"));
    }

    @Test
    public void togglingSourcesReprices() throws Exception {
        user("pay2", 0, 500, 200, 90);
        pay(1000);
        // At first, 1000 at 90 percent is 900, and platform money 500 leaves 400; private money
        // starts unused.
        await(() -> text(NEED).equals("400元"));
        click("sy233cb_balance");
        // A zero balance cannot be selected, so a toast appears and the amount stays the same.
        assertEquals("没有余额可用 400元", ShadowToast.getTextOfLatestToast() + " " + text(NEED));
        click("sy233cb_platform");
        // Without platform money, the discounted 900 remains.
        assertEquals("900元", text(NEED));
        click("sy233cb_private_money");
        // Private money 200 turns off the discount, so 1000 less 200 is 800.
        assertEquals("800元 使用代币时折扣不可用", text(NEED) + " " + text("sy233_tv_discount"));
    }

    @Test
    public void pickingCouponReprices() throws Exception {
        // The 200 coupon is preselected, so 1000 becomes 800.
        user("pay3", 0, 0, 0, 100, 100, 200);
        pay(1000);
        await(() -> text(NEED).equals("800元"));
        String[] expect = {"未使用 2张可用 1000元", "-100元 已选择 900元"};
        for (int i = 0; i < 2; i++) {
            click("tv_coupon_layout2");
            CouponListDialog list = (CouponListDialog) a.getFragmentManager().findFragmentByTag("SelectCouponListDialog");
            ListView lv = (ListView) list.findViewByName("sy233lv_coupon");
            // Three rows: the two coupons and the no-coupon entry.
            assertEquals(3, lv.getCount());
            // Position 2 clears the coupon, leaving 1000; position 0 picks the 100 coupon, leaving
            // 900. Each pick closes the list.
            lv.performItemClick(null, i == 0 ? 2 : 0, 0);
            idle();
            assertFalse(list.isAdded());
            assertEquals(expect[i], text("sy233tv_coupon_name") + " " + text("sy233tv_select_coupon") + " " + text(NEED));
        }
    }

    @Test
    public void payUnpaidShowsMessageThenPaidReportsZero() throws Exception {
        SdkServer.Account acc = user("pay4", 300, 0, 0, 100);
        pay(300);
        await(() -> text(NEED).equals("0元"));
        click("sy233iv_alipay");
        // Choosing one pay method gives the other one a plain colour background.
        assertTrue(d.findViewByName("sy233iv_wxpay").getBackground() instanceof ColorDrawable);
        click("sy233bt_pay");
        // Paying asks for confirmation first; the server still reports the order as unpaid, which
        // shows as a toast and keeps the dialog open.
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
        // Without the balance 300 is payable again, so the order goes by the chosen method.
        click("sy233cb_balance");
        assertEquals("300元", text(NEED));
        // From here on, the order counts as paid.
        BillingEndpoints.setPaid(true);
        ActionGate.reset();
        click("sy233bt_pay");
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> !d.isAdded());
        assertEquals(List.of(0), codes);
        // The balance was not used this time, so it stays at 300.
        assertEquals(300, acc.balance);
    }

    @Test
    public void payPasswordAskedWhenDeductionsCoverAll() throws Exception {
        // The account is created first so that a pay password can be set on it; user() then logs
        // into it.
        server().addAccount("pay5", null, PWD).payPwd = PasswordEncoder.encode("654321");
        SdkServer.Account acc = user("pay5", 2000, 0, 0, 100);
        pay(1000);
        await(() -> text(NEED).equals("0元"));
        BillingEndpoints.setPaid(true);
        click("sy233bt_pay");
        // The password alert's view is the input field itself.
        EditText in = (EditText) shadowOf((AlertDialog) d.passwordDialog).getView();
        answer(AlertDialog.BUTTON_POSITIVE);
        // An empty entry is refused, five digits are too short, and the six stored digits complete
        // the payment.
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        in.setText("12345");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("密码长度不够", ShadowToast.getTextOfLatestToast());
        in.setText("654321");
        answer(AlertDialog.BUTTON_POSITIVE);
        await(() -> !d.isAdded());
        assertEquals(List.of(0), codes);
        // 2000 less the price of 1000 leaves 1000.
        assertEquals(1000, acc.balance);
    }

    @Test
    public void closeBackAndConfirmCancelReportCancelled() throws Exception {
        user("pay6", 0, 0, 0, 100, 50);
        pay(100);
        await(() -> text(NEED).equals("50元"));
        // The coupon list has no close button; back picks nothing and keeps the pay screen.
        click("tv_coupon_layout2");
        CouponListDialog list = (CouponListDialog) a.getFragmentManager().findFragmentByTag("SelectCouponListDialog");
        // The coupon list has no close view; back closes it without reporting anything.
        assertNull(list.findViewByName("close"));
        list.getDialog().onBackPressed();
        idle();
        assertTrue(codes.isEmpty() && d.isAdded());
        // Close, back and declining the confirmation each report -2 and close the pay screen.
        click("close");
        assertFalse(d.isAdded());
        pay(100);
        d.getDialog().onBackPressed();
        idle();
        assertFalse(d.isAdded());
        pay(100);
        await(() -> text(NEED).equals("50元"));
        click("sy233bt_pay");
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(d.isAdded());
        assertEquals(List.of(-2, -2, -2), codes);
    }

    @Test
    public void balance401RefetchesUserOtherErrorsClose() throws Exception {
        SdkServer s = server();
        user("pay7", 50, 0, 0, 100);
        // The first balance call restores the normal routes and then answers 401. The screen still
        // comes up, showing 50 of balance used against the price of 100, and nothing is reported.
        s.route("/sdk/user/balance", r -> {
            BillingEndpoints.install(s);
            throw new SdkServer.ApiError(401, "登录失效");
        });
        pay(100);
        await(() -> text("sy233tv_balance").equals("-50元"));
        assertTrue(codes.isEmpty() && d.isAdded());
        d.dismiss();
        idle();
        // A 500 reply closes the dialog and reports -1.
        s.route("/sdk/user/balance", r -> {
            throw new SdkServer.ApiError(500, "服务繁忙");
        });
        pay(100);
        await(() -> !d.isAdded());
        BillingEndpoints.install(s);
        // A zero price is refused with a toast and reports -1.
        pay(0);
        await(() -> !d.isAdded());
        assertEquals("支付金额太小", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(-1, -1), codes);
    }
}
