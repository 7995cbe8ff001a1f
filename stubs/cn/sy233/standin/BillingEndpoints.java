// A plain stand-in for the billing service, which is not rebuilt: balance, coupon list and orders for
// SdkServer's accounts. Every order answers UNPAID unless a test's own call setPaid(true) set it.
package cn.sy233.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Routes /sdk/user/balance, /sdk/user3rd/couponlist and /sdk/pay/order. Only a paid order takes the
 * money and the coupon from the account.
 */
public final class BillingEndpoints {
    public static final int UNPAID = 402;
    private static volatile boolean paid;
    private static int orders;

    private BillingEndpoints() {
    }

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static void install(SdkServer s) {
        s.route("/sdk/user/balance", req -> {
            SdkServer.Account a = req.account();
            return new JSONObject(Map.of("balance", a.balance, "platformMoney", a.platformMoney,
                    "pGameMoney", a.pGameMoney, "disVal", a.disVal, "disDec", a.disDec, "pVal", a.pVal));
        });
        s.route("/sdk/user3rd/couponlist", req -> new JSONObject(Map.of("list", new JSONArray(req.account().coupons))));
        s.route("/sdk/pay/order", req -> order(req.account(), req.body));
    }

    /**
     * The deductions must be within the account's money, the coupon one of its own, and private
     * money, platform money, balance and the payable rest must add up to the discounted price, and
     * payMethod is 0 exactly when nothing is payable. An order paid by deductions alone needs the
     * account's pay password, if it has one.
     */
    private static synchronized JSONObject order(SdkServer.Account a, JSONObject b) throws SdkServer.ApiError {
        int balance = b.optInt("balanceAmount"), platform = b.optInt("platformAmount");
        int priv = b.optInt("privateMoneyAmount"), payable = b.optInt("payableAmount");
        JSONObject coupon = null;
        for (JSONObject c : a.coupons) {
            if (c.optString("couponId").equals(b.optString("couponId"))) {
                coupon = c;
            }
        }
        int base = Math.max(b.optInt("price") - (coupon == null ? 0 : coupon.optInt("reduceMoney")), 0);
        // Private money is paid at full price; otherwise the account's discount applies.
        int due = priv > 0 ? base : (int) Math.round(a.disVal / 100f * base + 0.4);
        if (balance > a.balance || platform > a.platformMoney || priv > a.pGameMoney || payable < 0
                || (coupon == null ? 0 : coupon.optInt("reduceMoney")) != b.optInt("couponAmount")
                || b.optInt("discountedPrice") != due || priv + platform + balance + payable != due
                || (payable == 0) != (b.optInt("payMethod") == 0)) {
            throw new SdkServer.ApiError(400, "订单金额不符");
        }
        if (payable == 0 && a.payPwd != null && !a.payPwd.isEmpty() && !a.payPwd.equals(b.optString("password"))) {
            throw new SdkServer.ApiError(1001, "支付密码错误");
        }
        if (!paid) {
            throw new SdkServer.ApiError(UNPAID, "订单未支付");
        }
        a.balance -= balance;
        a.platformMoney -= platform;
        a.pGameMoney -= priv;
        a.coupons.remove(coupon);
        return new JSONObject(Map.of("orderId", "order" + (++orders)));
    }
}
