/*
 * Sends the SDK's billing requests through HttpRequest.post and, for a successful answer, turns
 * the JSON data into the objects handed to the caller's success callback. queryBalance yields one
 * UserBalance, queryCoupons one CouponParser, and submitOrder nothing. The one shared instance
 * also holds the loading dialog given to setDialog. A successful order closes and forgets that
 * dialog, so setDialog has to be called before the order's answer arrives.
 */
package cn.sy233;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.sy233.sdk.usercenter.model.CouponModel;
import cn.sy233.sdk.usercenter.model.CouponParser;
import cn.sy233.sdk.usercenter.model.UserBalance;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Billing calls: balance, coupon list and orders. Every answer goes through
 * CallbackCenter.answer(tag, id, ...); errors carry (int code, String msg).
 */
public class PaymentApi {
	private static final String URL_BALANCE = HttpRequest.API_BASE + "/sdk/user/balance";
	private static final String URL_COUPONS = HttpRequest.API_BASE + "/sdk/user3rd/couponlist";
	private static final String URL_ORDER = HttpRequest.API_BASE + "/sdk/pay/order";
	/**
	 * Made on the first getInstance call and kept for the life of the process.
	 */
	private static PaymentApi instance;
	/**
	 * Set by setDialog and cleared by closeDialog after a paid order, so a later order starts with
	 * no dialog unless one is set again.
	 */
	private Dialog dialog;

	/**
	 * An order as ChargeDialog.createOrder fills it. The answer goes to tag as successCallback
	 * or errorCallback.
	 */
	public static class PayOrder {
		public String tag;
		public Activity activity;
		public String itemCode;
		public int payType;// 1充值订单,2游戏充值订单
		public int payMethod;// 1微信,2支付宝,0代金卷或余额
		public int price;
		public int payableAmount;
		public int balanceAmount;
		public int platformAmount;
		public int privateMoneyAmount;
		public int discountedPrice;
		public String couponId;
		public int couponAmount;
		public String subAccountId;
		public UserInfo.SubAccount subAccount;
		public String password;
		public String gameOrderId;
		public String itemName;
		public String successCallback;
		public String errorCallback;
	}

	public static synchronized PaymentApi getInstance(Context context) {
		if (instance == null) {
			instance = new PaymentApi();
		}
		return instance;
	}

	/**
	 * The loading dialog of the pending order; it closes when the order is paid.
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Asks for the spendable amounts for a zone and price. The success callback receives one
	 * UserBalance.
	 */
	public void queryBalance(final String tag, String zoneId, String zoneName, int price, final String successId,
			final String errorId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("zoneId", zoneId);
		params.put("zoneName", zoneName);
		params.put("price", price);
		HttpRequest.post(URL_BALANCE, params, tag, successId, errorId, new HttpRequest.Result() {
			public Object[] of(JSONObject data) {
				UserBalance balance = new UserBalance();
				balance.balance = data.optInt("balance");
				balance.platformMoney = data.optInt("platformMoney");
				balance.pGameMoney = data.optInt("pGameMoney");
				// disVal and pVal fall back to 100 when the answer omits them. The other amounts
				// fall back to 0, and disDec falls back to an empty string.
				balance.disVal = data.optInt("disVal", 100);
				balance.pVal = data.optInt("pVal", 100);
				balance.disDec = data.optString("disDec");
				return new Object[] { balance };
			}
		});
	}

	/**
	 * Requests one page of coupons for a type and price. The success callback receives one
	 * CouponParser whose couponList holds a CouponModel per list entry, with only couponId and
	 * reduceMoney filled.
	 */
	public void queryCoupons(final String tag, int type, int price, int pageSize, int page, final String successId,
			final String errorId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		params.put("price", price);
		params.put("pageSize", pageSize);
		params.put("page", page);
		HttpRequest.post(URL_COUPONS, params, tag, successId, errorId, new HttpRequest.Result() {
			public Object[] of(JSONObject data) {
				CouponParser parser = new CouponParser();
				JSONArray list = data.optJSONArray("list");
				// A missing "list" yields an empty CouponParser rather than an error.
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					CouponModel coupon = new CouponModel();
					coupon.couponId = item.optString("couponId");
					coupon.reduceMoney = item.optInt("reduceMoney");
					parser.couponList.add(coupon);
				}
				return new Object[] { parser };
			}
		});
	}

	/**
	 * Sends every amount of the order as it stands. Nothing here checks that the amounts add up,
	 * so the caller must make payableAmount, balanceAmount, platformAmount and the others agree.
	 */
	public void submitOrder(final PayOrder order) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("itemCode", order.itemCode);
		params.put("itemName", order.itemName);
		params.put("gameOrderId", order.gameOrderId);
		params.put("payType", order.payType);
		params.put("payMethod", order.payMethod);
		params.put("price", order.price);
		params.put("payableAmount", order.payableAmount);
		params.put("balanceAmount", order.balanceAmount);
		params.put("platformAmount", order.platformAmount);
		params.put("privateMoneyAmount", order.privateMoneyAmount);
		params.put("discountedPrice", order.discountedPrice);
		params.put("couponId", order.couponId);
		params.put("couponAmount", order.couponAmount);
		params.put("subAccountId", order.subAccountId);
		// order.subAccount must be set, because zoneId is read from it rather than from
		// subAccountId.
		params.put("zoneId", order.subAccount.zoneId);
		params.put("password", order.password);
		// The answer goes to the tag and callback ids carried by the order, not to ids chosen
		// here.
		HttpRequest.post(URL_ORDER, params, order.tag, order.successCallback, order.errorCallback, new HttpRequest.Result() {
			public Object[] of(JSONObject data) {
				// The dialog is closed only from this success mapping, so an error answer leaves
				// it open for the caller to handle.
				closeDialog();
				return new Object[0];
			}
		});
	}

	/**
	 * Dismisses the dialog only if it is showing, but always drops the reference, so a dialog that
	 * was hidden some other way is not kept either.
	 */
	private void closeDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
