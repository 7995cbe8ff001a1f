/*
 * newInstance copies the coupons into the arguments with a no-coupon entry at the end.
 * onCreateView reads that list back and turns each entry into a label in the same order. On a tap
 * it dispatches the model at that position and closes the dialog.
 */
package cn.sy233;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.sy233.sdk.usercenter.model.CouponModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 优惠券选择窗口。列出优惠券和"不使用优惠券"，选中后以 onCouponSelect 通知并关闭。
 */
public class CouponListDialog extends BaseDialogFragment {
	private static final String ARG_COUPONS = "coupons";
	private List<CouponModel> coupons;

	/**
	 * type is the coupon kind queried (0: game coupons). A "不使用优惠券" entry follows the coupons.
	 */
	public static CouponListDialog newInstance(int type, List<CouponModel> coupons) {
		CouponListDialog dialog = new CouponListDialog();
		// The caller's list is copied, so adding the no-coupon entry leaves it unchanged, and an
		// empty list gives a dialog with only that entry.
		ArrayList<CouponModel> list = new ArrayList<CouponModel>(coupons);
		CouponModel none = new CouponModel();
		none.isNull = true;
		list.add(none);
		Bundle bundle = new Bundle();
		bundle.putSerializable(ARG_COUPONS, list);
		dialog.setArguments(bundle);
		return dialog;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(ChannelUtil.getLayoutId(activity, "sy233coupon_list"), null);
		initContentView(view);
		setTitle("选择优惠券");
		coupons = (List<CouponModel>) getArguments().getSerializable(ARG_COUPONS);
		List<String> names = new ArrayList<String>();
		for (CouponModel coupon : coupons) {
			// Labels follow list order, so the tapped position indexes coupons directly, and the
			// isNull entry is always the last one, at coupons.size() - 1.
			String name = coupon.isNull ? "不使用优惠券"
					: String.format("减%1$s元", FormatUtil.formatPrice(coupon.reduceMoney));
			names.add(coupon.isSelect ? name + " (已选择)" : name);
		}
		ListView listView = (ListView) findViewByName("sy233lv_coupon");
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Every registered target with an onCouponSelect method gets the chosen model on
				// the main thread; choosing no coupon delivers the model that has isNull set.
				CallbackCenter.getInstance().dispatch("onCouponSelect", true, coupons.get(position));
				dismiss();
			}
		});
		return view;
	}

	@Override
	public String getDialogTag() {
		return "CouponListDialog";
	}
}
