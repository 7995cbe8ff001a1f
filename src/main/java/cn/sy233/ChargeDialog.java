/*
 * Runs the payment screen for one game item taken from SessionStore under ITEM_KEY. On open it
 * asks guests to bind an account first; otherwise it fires balance and coupon queries through
 * PaymentApi, whose results come back by callback id to the @CallbackMethad methods, registered
 * with CallbackCenter in onResume. Each change of coupon, checkbox or balance goes through
 * refreshPrices, which runs the inner ChargeCalculator: it applies coupon, then discount, then
 * private money, platform money and balance, and may clear the dialog's selection flags.
 * createOrder then submits the deductions the calculator left behind, and each outcome is reported
 * through LoginManager.notifyResult.
 */
package cn.sy233;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.CouponModel;
import cn.sy233.sdk.usercenter.model.CouponParser;
import cn.sy233.sdk.usercenter.model.GameItem;
import cn.sy233.sdk.usercenter.model.UserBalance;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.List;

/**
 * 游戏充值窗口
 */
public class ChargeDialog extends BaseDialogFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private Button bt_pay;
	private CheckBox cb_platform, cb_balance, cb_private_money;
	private View ll_balance_money;// 用于显示余额(包括支付和不支付两种状态)
	private View ll_balance_money2;
	private View ll_platform;// 用于显示平台币 (包括支付和不支付两种状态)
	private View ll_platform2;
	private View ll_thrid_pay;
	private View ll_thrid_pay2;
	private View tv_coupon_layout;// 用于显示优惠券(包括支付和不支付两种状态)
	private View tv_coupon_layout2;
	private View ll_private_money;
	private View ll_private_money2;
	private TextView tv_coupon_name, tv_select_coupon;
	private TextView tv_item_name, tv_item_price, tv_discount,
			tv_after_discount_price;// 物品名称，物品价格，折扣,折扣后的价格
	private TextView tv_private_money;// 代币
	private TextView tv_platform_money;// 使用的平台币价格
	private TextView tv_balance_money;// 使用的余额
	private TextView tv_need_pay_price;// 需要支付的最终价格
	private int payType = 1;// 1微信，2支付宝
	private ImageView iv_wxpay;
	private ImageView iv_alipay;
	private boolean isPlantformSelect = false;// 判断是否选中平台币支付
	private boolean isBalanceMoneySelect = false;
	private boolean isPrivateMoneySelect = false;
	private boolean isGetBalance = true;
	/**
	 * Bit flags OR-ed into one int in refreshPrices; each flag turns on one pair of layouts in
	 * applyPayMethodVisibility.
	 */
	private final int FLAG_BALANCE = 1;// 余额
	private final int FLAG_PLAT_MONEY = 1 << 1;// 平台币
	private final int FLAG_PRIVATE_MONEY = 1 << 2;// 代币
	private final int FLAG_COUPON = 1 << 3;// 优惠券
	private final int FLAG_THRID_PAY = 1 << 4;// 是否需要第三方支付
	private View contentView;
	private UserInfo userInfo;
	public static final String TAG = "GameChargeDialog";
	private GameItem gameItem;
	public static final String ITEM_KEY = "payitem";
	private Handler handler;
	private View alertView;
	/**
	 * Coupon the calculator deducts; null means no coupon. It is set automatically by
	 * selectBestCoupon and later by onCouponSelected.
	 */
	private CouponModel selectedCoupon;
	/**
	 * Stays null until the coupon query succeeds; refreshPrices shows an empty count text while it
	 * is null.
	 */
	private List<CouponModel> coupons;
	Dialog passwordDialog;
    /**
     * Re-entrancy guard: refreshPrices calls setChecked, which fires onCheckedChanged, which calls
     * refreshPrices again. Those nested calls return at once while this is true.
     */
    private boolean updating=false;
    /**
     * Created lazily on the first refreshPrices and reused; reset() clears its per-run results
     * before each calculate().
     */
    private ChargeCalculator calculator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is picked only here, so a later rotation does not swap it
		// (onConfigurationChanged only delegates).
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			contentView = inflater.inflate(ChannelUtil.getLayoutId(activity, "sy233game_charge_horizontal"),
					null);
		} else {
			contentView = inflater.inflate(ChannelUtil.getLayoutId(activity, "sy233game_charge_vertical"), null);
		}
		// Assumed non-null: price, name and codes are read from it without checks in this and
		// later methods.
		gameItem = (GameItem) SessionStore.getInstance().get(ITEM_KEY);
		initContentView(contentView);
		setTitle("支付");
		userInfo = getUserInfo();
		UserInfo.SubAccount subAccount = userInfo.getCurrentSubAccount();
		bindViews();
		//如果是游客 先让用户绑定手机号或则用户名
		if(userInfo.isGuest()){
			// The bind prompt is posted 100 ms later rather than shown straight away. Until
			// binding succeeds through onBind, no balance or coupon request is sent.
			handler.postDelayed(new Runnable() {
				public void run() {
					Dialog dialog=DialogUtil.showMessageDialog(activity, "为了您的账号安全，请立即绑定手机或用户名", "取消", "绑定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which 0 opens the bind dialog, whose result comes back to
							// onBindResult under the id "onBind". Any other value reports a cancel
							// and closes this dialog.
							if (which==0){
								BindOrUnbindPhoneDialog.newInstance("onBind", false, true).show(activity.getFragmentManager(), "BindOrUnbindPhoneDialog");
							}else{
								LoginManager.getInstance().notifyResult(-2, "取消支付");
								ChargeDialog.this.dismiss();
							}
						}
					});
					dialog.setCancelable(false);
					dialog.show();
				};
			}, 100);
		}else{
			// The balance and coupon requests run together and share this loading indicator. Each
			// success or error callback hides it.
			showLoading("加载数据中...");
			PaymentApi.getInstance(activity).queryBalance(TAG, subAccount.zoneId,
					subAccount.zoneName, gameItem.price, "getBalanceSuccess", "getBalanceError");
			loadCoupons();
		}
		
		return contentView;
	}
	
	@Override
    public boolean supportsFixedWidth() {
      return false;
    }

	// 绑定控件
	public void bindViews() {
		findViewByName("back").setVisibility(View.GONE);
		bt_pay = (Button) findViewByName("sy233bt_pay");
		bt_pay.setOnClickListener(this);
		alertView = findViewByName("sy233tv_alrt");
		iv_wxpay = (ImageView) findViewByName("sy233iv_wxpay");
		iv_alipay = (ImageView) findViewByName("sy233iv_alipay");
		iv_wxpay.setOnClickListener(this);
		iv_alipay.setOnClickListener(this);
		cb_platform = (CheckBox) findViewByName("sy233cb_platform");
		cb_balance = (CheckBox) findViewByName("sy233cb_balance");
		cb_private_money = (CheckBox) findViewByName("sy233cb_private_money");
		tv_private_money = (TextView) findViewByName("sy233tv_private_money");
		
		
		tv_coupon_name = (TextView) findViewByName("sy233tv_coupon_name");
		tv_select_coupon = (TextView) findViewByName("sy233tv_select_coupon");

		cb_platform.setOnCheckedChangeListener(this);
		cb_balance.setOnCheckedChangeListener(this);
		cb_private_money.setOnCheckedChangeListener(this);

		ll_balance_money =  findViewByName("ll_balance_money");
		ll_balance_money2 = findViewByName("ll_balance_money2");

		ll_platform = findViewByName("sy233ll_platform");
		ll_platform2 = findViewByName("sy233ll_platform2");

		ll_thrid_pay = findViewByName("sy233ll_thrid_pay");
		ll_thrid_pay2 = findViewByName("sy233ll_thrid_pay2");
		

		tv_coupon_layout = findViewByName("tv_coupon_layout");
		tv_coupon_layout2 = findViewByName("tv_coupon_layout2");
		// Only the second coupon layout gets a click listener; onClick matches it by the name
		// "tv_coupon_layout2".
		tv_coupon_layout2.setOnClickListener(this);

		ll_private_money = findViewByName("sy233ll_private_money");
		ll_private_money2 = findViewByName("sy233ll_private_money2");
		
		tv_item_name = (TextView) findViewByName("sy233tv_item_name");
		tv_item_price = (TextView) findViewByName("sy233tv_item_price");
		tv_discount = (TextView) findViewByName("sy233_tv_discount");
		
		tv_after_discount_price=(TextView) findViewByName("sy233_tv_after_discount_price");
		tv_platform_money = (TextView) findViewByName("sy233tv_platform");
		tv_balance_money = (TextView) findViewByName("sy233tv_balance");
		tv_need_pay_price=(TextView) findViewByName("sy233tv_need_price");
		
		// WeChat is preselected (payType 1) every time the views are bound.
		selectPayMethod(true);
	}
	
	private void loadCoupons(){
		showLoading("加载数据中...");
		PaymentApi.getInstance(activity).queryCoupons(TAG, 0, gameItem.price, 100, 1, "getCouponSuccess", "getCouponError");
	}
	
	//绑定结果
	@CallbackMethad(id = "onBind")
	private void onBindResult(int result){
		// A positive result starts the same balance and coupon loading as the non-guest path in
		// onCreateView. Anything else shows a toast and closes the dialog.
		if(result>0){
			showLoading("加载数据中...");
			PaymentApi.getInstance(activity).queryBalance(TAG, userInfo.getCurrentSubAccount().zoneId,
					userInfo.getCurrentSubAccount().zoneName, gameItem.price, "getBalanceSuccess", "getBalanceError");
			loadCoupons();
		}else{
			showToast("绑定失败");
			dismiss();
		}
	}
	
	
	@CallbackMethad(id = "getCouponSuccess")
	private void onCouponsLoaded(CouponParser coupon) {
		coupons=coupon.couponList;
		hideLoading();
		// Layouts are shown and a best coupon chosen only for a non-empty list. With an empty list
		// nothing here changes visibility or refreshes prices, so the coupon area keeps its layout
		// state.
		if(coupon.couponList.size()>0){
			if(coupon.couponList.size()<=0){
				tv_coupon_layout.setVisibility(View.GONE);
				tv_coupon_layout2.setVisibility(View.GONE);
			}else{
				tv_coupon_layout.setVisibility(View.VISIBLE);
				tv_coupon_layout2.setVisibility(View.VISIBLE);
				tv_select_coupon.setText(coupon.couponList.size()+"张可用");
			}
			selectBestCoupon(coupon.couponList);
		}
	}
	
	
	//获取优惠券失败
	@CallbackMethad(id = "getCouponError")
	private void onCouponsError(Object ... args) {
		hideLoading();
	}
	
	
	//选择优惠券成功
	@CallbackMethad(id = "onCouponSelect")
	private void onCouponSelected(CouponModel coupon) {
		// coupons must already be loaded, since this loop reads it. Every isSelect mark is cleared
		// first so that at most one coupon ends up marked.
		for (CouponModel couponModel : coupons) {
			couponModel.isSelect=false;
		}
		// A placeholder (isNull) or a coupon with no reduction clears the selection, so the
		// calculator deducts nothing for a coupon.
		if(coupon.isNull||coupon.reduceMoney<=0){
			selectedCoupon=null;
		}else{
			coupon.isSelect=true;
			selectedCoupon=coupon;
		}
		refreshPrices();
	}
	
	//选择最优惠券
	private void selectBestCoupon(List<CouponModel> coupons){
		CouponModel bestCoupon=null;
		for (CouponModel couponModel : coupons) {
			// ChargeCalculator.reset reads couponPrice, not reduceMoney, so this copy is made for
			// every loaded coupon, including ones picked later in CouponListDialog.
			couponModel.couponPrice=couponModel.reduceMoney;
			if(bestCoupon!=null){
			// Strict comparison keeps the earliest of equal coupons: reductions 300, 500, 500
			// select the second entry. The list must be non-empty, since bestCoupon is
			// dereferenced below.
			if(bestCoupon.couponPrice<couponModel.couponPrice){
				bestCoupon =couponModel;
			}
			}else{
				bestCoupon =couponModel;
			}
		}
		
		// A zero-reduction best coupon is still stored in selectedCoupon but left unmarked; its
		// couponPrice of 0 deducts nothing.
		bestCoupon.isSelect = bestCoupon.reduceMoney > 0;
		selectedCoupon=bestCoupon;
		refreshPrices();
	}
	

	/**
	 * Scales price by discount percent, and the +0.4 before rounding pushes any fraction of 0.1 or
	 * more up. Example: 999 at 95 gives 949.05+0.4=949.45, so 949; 1001 at 95 gives
	 * 950.95+0.4=951.35, so 951.
	 */
	private int discount(float discount, int price) {
		return (int)(Math.round(price/100f*discount+0.4));
	}
	
	//折扣后的价格
	private int discountPrice(boolean isMall, float price){
		if(isMall){
			return (int) price;
		}
		// A true flag returns the price truncated and undiscounted; otherwise disVal is a percent
		// applied with the same +0.4 bias. Example: disVal 90 on 800 gives 720.4, so 720.
		return (int) Math.round(userInfo.disVal/100f*price+0.4);
	}
	
	
	//平台币折扣后的价格
	private String platformPrice(int price){
		// Converts a platform-money amount for display using pVal as a percent. Example: pVal 50
		// on 333 gives 166.5+0.4=166.9, so 167.
		return FormatUtil.formatPrice(Math.round(price*(userInfo.pVal/100f)+0.4));
	}

	// 更新金额
	private void refreshPrices() {
		// A nested call made while the checkboxes are updated is dropped. Any recalculation the
		// calculator asks for is handled by the needsRecalc check at the end.
		if(updating) {
			return;
		}
		updating=true;
		bt_pay.setEnabled(false);
		tv_item_name.setText(gameItem.itemName);		//物品名称
		// 更新物品价格
		tv_item_price.setText(Html.fromHtml(String.format("%1$s元", FormatUtil.formatPrice(gameItem.price))));

		// Availability flags depend only on whether the user holds any of each fund, not on
		// whether it is selected.
		int payMethodFlag = 0;
		

		if (userInfo.pGameMoney > 0) {
			payMethodFlag |= FLAG_PRIVATE_MONEY;
		}

		// 判断是否有余额可用
		if (userInfo.balance > 0) {
			payMethodFlag |= FLAG_BALANCE;
		}
		// 判断是否有平台币可用
		if (userInfo.platformMoney > 0) {
			payMethodFlag |= FLAG_PLAT_MONEY;
		}
		
		if(calculator==null){
			calculator =new ChargeCalculator();
		}
		
		calculator.reset(gameItem.price, userInfo.platformMoney, userInfo.balance,userInfo.pGameMoney,selectedCoupon);
		// calculate() runs before the checkbox updates below, so flags it clears for empty funds
		// or a fully paid price appear as unchecked boxes.
		calculator.calculate();
		
		// 更新折扣后的价格
		tv_after_discount_price
		.setText(Html.fromHtml(String.format("%1$s元", FormatUtil.formatPrice(calculator.discountedPrice))));
		// 更新折扣描述
		if (isPrivateMoneySelect == true && userInfo.disVal <= 100) {
			tv_discount.setText("使用代币时折扣不可用");
		} else if (userInfo.disVal < 100 && userInfo.disVal > 0) {
			// 改为服务器返回的折扣描述
			tv_discount.setText(userInfo.disDec);
		} else {
			tv_discount.setText("暂无");
		}

		// 更新checkbox显示
		cb_balance.setChecked(isBalanceMoneySelect);
		// These setChecked calls fire onCheckedChanged only when a state changes, and the updating
		// guard drops the resulting refresh.
		cb_platform.setChecked(isPlantformSelect);
		cb_private_money.setChecked(isPrivateMoneySelect);
		
		// 还有需要支付的金额时显示第三方支付
		if (calculator.payableAmount> 0) {
			// A zero payable amount hides the WeChat and Alipay choice, matching createOrder
			// sending payMethod 0.
			payMethodFlag |= FLAG_THRID_PAY;
		}

		// 更新支付方式布局
		bt_pay.setEnabled(true);
		bt_pay.setText("立即支付");
		
		// The three fund flags were set above and FLAG_THRID_PAY just now; FLAG_COUPON is never
		// set here.
		applyPayMethodVisibility(payMethodFlag);
		
		// The platform deduction is shown after pVal scaling, while balance and private money are
		// shown as deducted.
		tv_platform_money.setText(Html.fromHtml(String.format("-%1$s元",platformPrice(calculator.platformDeducted))));
		tv_balance_money.setText(Html.fromHtml(String.format("-%1$s元", FormatUtil.formatPrice(calculator.balanceDeducted))));
		tv_private_money.setText( Html.fromHtml(String.format("-%1$s元", FormatUtil.formatPrice(calculator.privateMoneyDeducted))));
		// couponAmount comes from couponPrice, so a selected coupon with zero reduction shows as
		// unused.
		if(calculator.couponAmount> 0){
			tv_coupon_name.setText(Html.fromHtml(String.format("-%1$s元", FormatUtil.formatPrice(calculator.couponAmount))));
			tv_select_coupon.setText("已选择");
		}else{
			tv_coupon_name.setText("未使用");
			tv_select_coupon.setText(coupons==null?"":coupons.size()+"张可用");
		}
		tv_need_pay_price.setText(Html.fromHtml(String.format("%1$s元", FormatUtil.formatPrice(calculator.payableAmount))));
		updating=false;
		// Set only when the calculator unselected private money. The second pass runs with private
		// money off and so can no longer set it, which ends the recursion; this time the user
		// discount is applied.
		if(calculator.needsRecalc){
			refreshPrices();
		}
	}

	
	/**
	 * Each flag drives a pair of views, the two states of one field, shown or hidden together.
	 */
	private void applyPayMethodVisibility(int payMethodFlag){
		ll_balance_money.setVisibility((payMethodFlag&FLAG_BALANCE) == FLAG_BALANCE ? View.VISIBLE
				: View.GONE);
		ll_balance_money2.setVisibility((payMethodFlag&FLAG_BALANCE) == FLAG_BALANCE ? View.VISIBLE
				: View.GONE);
		ll_platform.setVisibility((payMethodFlag&FLAG_PLAT_MONEY) == FLAG_PLAT_MONEY ? View.VISIBLE
				: View.GONE);
		ll_platform2.setVisibility((payMethodFlag&FLAG_PLAT_MONEY) == FLAG_PLAT_MONEY ? View.VISIBLE
				: View.GONE);
		ll_private_money.setVisibility((payMethodFlag&FLAG_PRIVATE_MONEY) == FLAG_PRIVATE_MONEY ? View.VISIBLE
				: View.GONE);
		ll_private_money2.setVisibility((payMethodFlag&FLAG_PRIVATE_MONEY) == FLAG_PRIVATE_MONEY ? View.VISIBLE
				: View.GONE);
		ll_thrid_pay.setVisibility((payMethodFlag&FLAG_THRID_PAY) == FLAG_THRID_PAY ? View.VISIBLE
				: View.GONE);
		ll_thrid_pay2.setVisibility((payMethodFlag&FLAG_THRID_PAY) == FLAG_THRID_PAY ? View.VISIBLE
				: View.GONE);
	}
	
	/**
	 * Equal inputs give 0, as plain subtraction would; otherwise the signed difference, so (3, 5)
	 * gives -2.
	 */
	private int diffOrZero(int minuend,int subtrahend){
		return minuend == subtrahend?0:minuend-subtrahend;
	}


	// 点击事件
	@Override
	public void onClick(View v) {
		int id=v.getId();
		// View ids are looked up by resource name on each click, not cached.
		if (id == ChannelUtil.getViewId(activity, "sy233iv_wxpay")) {// 微信支付
			selectPayMethod(true);
			
		} else if (id == ChannelUtil.getViewId(activity, "sy233iv_alipay")) {// 支付宝支付
			selectPayMethod(false);
		} else if (id == ChannelUtil.getViewId(activity, "tv_coupon_layout2")) {// 优惠券
									
			// Passes coupons as loaded, which is null until the coupon query succeeds; the choice
			// returns via onCouponSelected.
			CouponListDialog.newInstance(0, coupons).show(getFragmentManager(), "SelectCouponListDialog");
		} else if (id== ChannelUtil.getViewId(activity, "sy233bt_pay") && ActionGate.isAllowed()) {// 最终支付
			
			// A password is asked only when deductions cover the whole price and the user has a
			// payment password. Otherwise a confirmation is shown and the order goes out with an
			// empty password.
			if(calculator.payableAmount==0 && userInfo.isPayPwd){
				showPasswordDialog();
			}else{
				DialogUtil.showMessageDialog(activity, "确定要支付吗?", "取消", "确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which 0 submits the order. Any other value closes the dialog, drops the
						// session item and reports a cancel.
						if (which==0){
							createOrder("");
						}else{
							ChargeDialog.this.dismiss();
							SessionStore.getInstance().remove(ITEM_KEY);
							LoginManager.getInstance().notifyResult(-2, "取消支付");
						}
					}
				}).show();
			}
		}
	}
	
	private void selectPayMethod(boolean selectWxPay){
		if (selectWxPay) {
			iv_wxpay.setBackgroundResource(ChannelUtil.getDrawableId(activity, "sy233wxselect_bg"));
			iv_alipay.setBackgroundColor(Color.TRANSPARENT);
		} else {
			iv_wxpay.setBackgroundColor(Color.TRANSPARENT);
			iv_alipay.setBackgroundResource(ChannelUtil.getDrawableId(activity, "sy233wxselect_bg"));
		}
		// Only this method writes payType; createOrder sends it unless nothing is left to pay.
		payType =selectWxPay?1:2;
	}
	
	// 最终订单生成
	private void createOrder(String pwd) {
		
		// When the check passes, the proxy activity in the other package is started in a new task
		// before the order is submitted.
		if (AppInstalledChecker.isInstalled(activity)) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setComponent(new ComponentName("cn.sy233.pay",
					"cn.sy233.pay.ProxyActivity"));
			activity.startActivity(intent);
		}
		showLoading("生成订单中...");
		PaymentApi.PayOrder param = new PaymentApi.PayOrder();
		// A payMethod of 0 marks an order settled entirely by deductions. payType keeps the chosen
		// method for a later order that has an amount to pay.
		int payMethod = payType;
		if(calculator.payableAmount==0){
			payMethod=0;
		}
		param.tag = getDialogTag();
		param.activity = activity;
		param.itemCode = gameItem.itemCode;
		param.payType = 2;// 支付类型：1充值订单,2游戏充值订单
		param.payMethod = payMethod;		//订单支付方式：1微信支付,2支付宝支付，0代金卷或余额支付
		param.price = gameItem.price;
		param.payableAmount=calculator.payableAmount;
		// Each deduction is sent only while its flag is still set; calculate() clears a flag whose
		// fund was not used.
		param.balanceAmount= isBalanceMoneySelect? calculator.balanceDeducted:0;
		param.platformAmount=isPlantformSelect? calculator.platformDeducted:0;
		param.privateMoneyAmount=isPrivateMoneySelect? calculator.privateMoneyDeducted:0;
		param.discountedPrice=calculator.discountedPrice;
		param.couponId = selectedCoupon==null?"":selectedCoupon.couponId;
		// The coupon's full reduceMoney is sent even when the calculator capped the deduction at
		// the item price.
		param.couponAmount = selectedCoupon !=null?selectedCoupon.reduceMoney:0;
		UserInfo.SubAccount account = userInfo.getCurrentSubAccount();
		// Without a current sub-account no order is sent; the loading indicator is hidden and a
		// new login is requested.
		if(account != null) {
			param.subAccountId = account.id;
			param.subAccount = account;
			param.password = pwd;
			param.gameOrderId = gameItem.gameOrderId;
			param.itemName = gameItem.itemName;
			param.successCallback = "paySuccess";
			param.errorCallback = "payError";
	
			PaymentApi.getInstance(activity).submitOrder(param);
			PaymentApi.getInstance(activity).setDialog(dialog);
		} else {
			showToast("请重新登录游戏");
			hideLoading();
		}
		
	}

	// 判断字符串是否不全由同一字符组成
	private boolean hasDifferentChars(String str) {
		// Needs a non-empty string: charAt(0) throws on "". Counts characters equal to the first,
		// so "aaa" gives false and "aab" gives true.
		char first = str.charAt(0);
		int count = 0;
		char[] arr = str.toCharArray();
		for (char item : arr) {
			if (first == item)
				count++;
		}
		return count != str.length();
	}


	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	// 密码输入框
	private void showPasswordDialog() {
		

		// The dialog stays open after a valid entry; onPaySuccess or onDestroy closes it.
		passwordDialog = DialogUtil.showInputDialog(activity, "输入支付密码",  "取消",
				"确认", new DialogUtil.InputDialogListener() {

					@Override
					public void onClick(EditText input, int which) {
						// which 0 checks the trimmed input: empty or shorter than 6 keeps focus
						// and shows a toast. Otherwise it is passed through PasswordEncoder before
						// createOrder.
						if (which == 0) {
							String pwd = input.getText().toString().trim();
							if(TextUtils.isEmpty(pwd)){
								input.requestFocus();
								showToast(ChannelUtil.getString(activity, "sy233input_newpwd"));
							}else if(pwd.length()<6){
								input.requestFocus();
								showToast("密码长度不够");
							}else {
								pwd=PasswordEncoder.encode(pwd);
								createOrder(pwd);
							}
						} else {
							ChargeDialog.this.dismiss();
							SessionStore.getInstance().remove(ITEM_KEY);
							LoginManager.getInstance().notifyResult(-2, "取消支付");
						}
					}
				});
		passwordDialog.show();
	}

	
	
	//查询余额成功
	@CallbackMethad(id = "getBalanceSuccess")
	private void onBalanceLoaded(UserBalance info ) {
		// The same callback serves the first load, the load after binding and the reload from
		// onUserInfoLoaded.
		hideLoading();
		if (userInfo == null) {
			userInfo = getUserInfo();
		}
		// The fetched funds are stored on userInfo and persisted before refreshPrices reads them.
		userInfo.setMoney(info);
		saveUserInfo(userInfo);
		isGetBalance = true;
		// Platform money and balance start selected; calculate() clears either one whose fund is
		// zero.
		isPlantformSelect=isBalanceMoneySelect=true;
		// isPlantformSelect is true here, so this checks the undiscounted price truncated to int:
		// only a price of 0 or less closes the dialog.
		if(discountPrice(isPlantformSelect, gameItem.price)<=0){
			dismissWithMessage("支付金额太小");
		}else{
			// 更新界面
			refreshPrices();
		}
	}
	
	private void dismissWithMessage(String msg){
		showToast(msg);
		// Reports a fixed text whatever msg was shown in the toast.
		LoginManager.getInstance().notifyResult(-1, "支付金额太小");
		dismiss();
	}
	
	@CallbackMethad(id = "getBalanceError")
	private void onBalanceError(Object ... args) {
		hideLoading();
		// args[0] is expected to be an Integer code and args[1] a message; the cast below fails on
		// anything else.
		showToast(args[1]+"");
		int code = (int) args[0];
		// 401 refreshes the user info instead of closing; onUserInfoLoaded then sends the balance
		// query again.
		if (code == 401) {// 用户信息请求出错 重新走登录流程
			refreshUserInfo();
		} else {
			LoginManager.getInstance().notifyResult(-1, args[1].toString());
			dismiss();
		}
	}
	 

	@Override
	public void onResume() {
		super.onResume();
		// Registration under TAG lets CallbackCenter route the string ids in PaymentApi calls to
		// the @CallbackMethad methods here.
		CallbackCenter.getInstance().register(TAG, this);
	}

	@Override
	public void onUserInfoLoaded() {
		// Called after refreshUserInfo from onBalanceError; coupons are not reloaded on this path.
		showLoading("加载数据中...");
		UserInfo.SubAccount account = userInfo.getCurrentSubAccount();
		PaymentApi.getInstance(activity)
				.queryBalance(TAG, account.zoneId, account.zoneName,gameItem.price,
						"getBalanceSuccess", "getBalanceError");
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}

	// 支付成功
	@CallbackMethad(id = "paySuccess")
	private void onPaySuccess(Object ... args) {
		hideLoading();
		// isReflash is saved with userInfo and marked true after a successful payment.
		userInfo.isReflash = true;
		saveUserInfo(userInfo);
		// The password dialog is left open by showPasswordDialog, so it is closed here before this
		// dialog.
		if (passwordDialog != null && passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
		SessionStore.getInstance().remove(ITEM_KEY);
		LoginManager.getInstance().notifyResult(0, "支付成功");
		dismiss();
	}

	// 支付错误
	@CallbackMethad(id = "payError")
	private void onPayError(Object ... args) {
		// The dialog stays open after an error so the user can try again; only the message in
		// args[1] is shown.
		hideLoading();
		showToast("" + args[1]);
		int code = (int) args[0];
		if (code == 502) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the registration in onResume. The session item and any pending balance and
		// coupon requests are dropped as well, and an open password dialog is closed.
		CallbackCenter.getInstance().unregister(TAG);
		SessionStore.getInstance().remove(ITEM_KEY);
		RequestCanceller.getInstance().cancel("https://api.sdk-service.example/sdk/user/balance");
		RequestCanceller.getInstance().cancel("https://api.sdk-service.example/sdk/user3rd/couponlist");
		hideLoading();
		if (passwordDialog != null && passwordDialog.isShowing()) {
			passwordDialog.dismiss();
		}
	}

	@Override
	public void onBeforeDismiss() {
		super.onBeforeDismiss();
		// Runs on every dismissal that goes through this hook, so it reports a cancel result each
		// time.
		LoginManager.getInstance().notifyResult(-2, "取消支付");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id=buttonView.getId();
		if(id == ChannelUtil.getViewId(activity, "sy233cb_platform")){
			isPlantformSelect=isChecked;
			refreshPrices();
			// The toast comes after the refresh, which has already unchecked the box because
			// calculate() clears a selection with zero funds.
			if(isChecked&&userInfo.platformMoney==0){
				showToast("没有平台币可用");
			}
		}else if(id==ChannelUtil.getViewId(activity, "sy233cb_balance")){
			isBalanceMoneySelect=isChecked;
			refreshPrices();
			if(isChecked&&userInfo.balance==0){
				showToast("没有余额可用");
			}
		}else if(id==ChannelUtil.getViewId(activity,"sy233cb_private_money")){
			isPrivateMoneySelect=isChecked;
			refreshPrices();
		}
	}
	
	/**
	 * Non-static inner class: calculate() reads and clears the dialog's selection flags and calls
	 * its showToast and discountPrice. It runs only from refreshPrices.
	 */
	class ChargeCalculator {
		public int totalPrice;
		public int discountedPrice;
		public int payableAmount;// 需要支付的价格
		private int platformMoney;
		private int balance;
		private int privateMoney;
		public int couponAmount=0;
		public int platformDeducted;// 使用的平台币
		public int balanceDeducted;// 使用的余额
		public int privateMoneyDeducted;
		public boolean balanceEnabled;
		public boolean platformEnabled;
		public boolean pending=true;
		public boolean needsRecalc=false;
		
		private ChargeCalculator(){
		}
		
		public void reset(int price,int platformMoney,int balance,int privateMoney,CouponModel coupon){
			this.platformDeducted=0;
			this.balanceDeducted=0;
			this.privateMoneyDeducted=0;
			this.totalPrice=price;
			this.payableAmount=price;
			this.platformMoney=platformMoney;
			this.balance=balance;
			// Reads couponPrice, which selectBestCoupon copies from reduceMoney.
			this.couponAmount=coupon==null?0:coupon.couponPrice;
			this.privateMoney=privateMoney;
			this.needsRecalc=false;
			this.discountedPrice=0;
		}
		
		
		/**
		 * Order is fixed: coupon, then user discount, then private money, platform money and
		 * balance. Example: price 1000, coupon 200, disVal 90, platform 300 and balance 1000
		 * selected: 800, discounted 720, platform takes 300 leaving 420, balance takes 420,
		 * payable 0.
		 */
		public void calculate(){
			// Keeps the "enough to pay" toast to at most one per run.
			boolean hasShownFullyPaidMessage=false;
			if(couponAmount>0){
			}
			
			if(couponAmount>0){
				if(isPrivateMoneySelect==true && totalPrice<=couponAmount){
					isPrivateMoneySelect=false;
					needsRecalc=true;
					showToast("已足够支付");
					hasShownFullyPaidMessage=true;
				}
				
				// The coupon is capped at the price, so a 1500 coupon on a 1000 item leaves 0
				// payable, never a negative amount.
				int couponDeduction=totalPrice>=couponAmount?couponAmount:totalPrice;
				payableAmount=payableAmount-couponDeduction;
			}
			
			
			
			// The discount is skipped while private money is selected; discountedPrice records the
			// amount after coupon and discount.
			payableAmount=discountedPrice = discountPrice(isPrivateMoneySelect, payableAmount);
			
			// Private money takes min(payable, funds). If the coupon already covered everything,
			// the selection is dropped and needsRecalc makes refreshPrices run once more with the
			// discount applied.
			if(isPrivateMoneySelect==true &&  privateMoney>0){
				if(payableAmount>0){
					privateMoneyDeducted= payableAmount>=privateMoney?privateMoney:payableAmount;
					payableAmount=payableAmount-privateMoneyDeducted;
				}else{
					isPrivateMoneySelect =false;
					needsRecalc =true;
					if(!hasShownFullyPaidMessage){
						showToast("已足够支付");
					}
					hasShownFullyPaidMessage=true;
				}
			}else{
				// Unselected or empty private money always ends with the flag false, so the
				// checkbox is unchecked on refresh.
				isPrivateMoneySelect=false;
			}
			
			// Platform money takes what remains after private money, capped at the held amount; an
			// already-zero payable drops the selection without asking for another run.
			if(isPlantformSelect==true&&platformMoney>0){
				if (payableAmount>0){
					platformDeducted = payableAmount >= platformMoney ?platformMoney:payableAmount;
					payableAmount = payableAmount - platformDeducted;
				}else{
					isPlantformSelect=false;
					if(!hasShownFullyPaidMessage){
						showToast("已足够支付");
					}
					hasShownFullyPaidMessage=true;
				}
			}else{
				isPlantformSelect=false;
			}
			
			// Balance is used last and only for what platform money left; the same clearing rules
			// apply.
			if(isBalanceMoneySelect==true&&balance>0){
				if (payableAmount>0){
					balanceDeducted = payableAmount >= balance ?balance:payableAmount;
					payableAmount = payableAmount - balanceDeducted;
				}else{
					isBalanceMoneySelect=false;
					if(!hasShownFullyPaidMessage){
						showToast("已足够支付");
					}
					hasShownFullyPaidMessage=true;
				}
			}else{
				isBalanceMoneySelect=false;
			}
			
		}
	}
	
	
}
