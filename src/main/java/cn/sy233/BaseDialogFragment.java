/*
 * Base for the SDK's dialog fragments: each instance is registered with CallbackCenter under its
 * getDialogTag() and with DialogManager, so asynchronous results and close-all requests can reach
 * it, and onDestroy undoes both registrations. Subclasses call initContentView from onCreateView;
 * after that, the find, title, toast and loading helpers work against rootView. Each fragment
 * keeps one loading dialog, shared by showLoading and hideLoading and balanced through
 * pendingCount. User data is read and saved through LoginManager2, and refreshUserInfo fetches it
 * again.
 */
package cn.sy233;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.sy233.sdk.callback.CallbackMethad;
import cn.sy233.sdk.usercenter.model.UserInfo;

import java.util.regex.Pattern;

public abstract class BaseDialogFragment extends DialogFragment implements ThemedDialog.OnBackPressListener {

	/**
	 * Fallback id for the content container when no "popu_contentview" resource is found.
	 */
	public static final int POPUP_CONTENT_ID = 3333;
	protected PopupWindow popupWindow;
	/**
	 * Set in onAttach; most helpers use it to look up resources, so they work only after
	 * attachment.
	 */
	protected Activity activity;
	/**
	 * The loading dialog created by showLoading, not the fragment's own window from getDialog().
	 */
	protected Dialog dialog;
	protected ContextThemeWrapper themeContext;
	protected View rootView;
	private ViewGroup contentContainer;
	private TextView titleView;
	private TextView contentTextView;
	/**
	 * Number of showLoading calls not yet matched by hideLoading.
	 */
	private int pendingCount = 0;

	abstract public String getDialogTag();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity was already set in onAttach, which runs before onCreate.
		setStyle(STYLE_NORMAL, ChannelUtil.getStyleId(activity, "hostdialog"));
		// Registration uses getDialogTag(), so subclasses must return a stable tag; onDestroy
		// unregisters that same tag.
		CallbackCenter.getInstance().register(getDialogTag(), this);
		DialogManager.getInstance().add(this);
	}
	
	protected void applyWindowBackground() {
		if (getDialog() != null) {
			// Only the single dialog tracked by DialogManager gets the background colour, so
			// stacked dialogs do not each add one.
			if (DialogManager.getInstance().getCount() == 1) {
				getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(ThemeColors.DIALOG_BACKGROUND));
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ThemedDialog dialog = new ThemedDialog(getActivity(), getTheme());
		// Lets ThemedDialog report back presses to onBackPressed below.
		dialog.setBackPressListener(this);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		this.themeContext = new ContextThemeWrapper(activity, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (getDialog() != null) {
			
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding the fragment also closes any loading dialog it is showing.
		if (hidden) {
			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering stops callbacks from reaching a destroyed fragment, and the loading dialog
		// is closed along with it.
		CallbackCenter.getInstance().unregister(getDialogTag());
		DialogManager.getInstance().remove(this);
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	
	public void initContentView(View view) {
		if (getDialog() != null) {
			// The animation style is looked up by name and applied only when the fragment is shown
			// as a dialog.
			int anim = activity.getResources().getIdentifier("sy233popwin_anim_style", "style", activity.getPackageName());
			getDialog().getWindow().setWindowAnimations(anim);
		}
		rootView = view;
		// Must follow the rootView assignment, since every lookup goes through rootView.
		contentContainer = (ViewGroup)findViewByResId(ChannelUtil.getIdentifier(activity, "popu_contentview"));
		if (contentContainer == null) { // fall back to the fixed id
			contentContainer = (ViewGroup)findViewByResId(POPUP_CONTENT_ID);
		}
		// These steps need contentContainer and rootView, so they come last.
		applyWindowBackground();
		updateContentWidth();
		setupButtons();
	}

	public View findViewByResId(int id) {
		return rootView.findViewById(id);
	}
	
	public int getResourceId(String res) {
		return ChannelUtil.getIdentifier(activity, res);
	}
	
	public View findViewByName(String name) {
		return rootView.findViewById(getResourceId(name));
	}

	/**
	 * close all, inner the host activity
	 */
	@CallbackMethad(id = "onCloseAll")
	private void onCloseAllCallback(Object... result) {
		// Runs when the "onCloseAll" callback is dispatched to this dialog's tag.
		dismiss();
	}
	

	public void setFullScreen(boolean enable) {
		// Sets or clears the fullscreen flag on the host activity's window, not on the dialog's
		// window.
		if(enable) {
			WindowManager.LayoutParams lp = activity.getWindow().getAttributes();  
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
			activity.getWindow().setAttributes(lp);  
		} else {
			WindowManager.LayoutParams attr = activity.getWindow().getAttributes();  
	        attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	        activity.getWindow().setAttributes(attr);
		}
	}


	public boolean isPopupShowing() {
		if (popupWindow != null) {
			return popupWindow.isShowing();
		}
		return false;
	}

		public void setupButtons() {
		View btnBack = findViewByResId(ChannelUtil.getIdentifier(activity, "back"));
		if (btnBack != null) {
		btnBack.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		onBeforeDismiss();
		// Back closes only this dialog, while close below calls DialogManager.dismissAll for every
		// tracked dialog; both run onBeforeDismiss first.
		dismiss();
		}
		});
		}

		View btnClose = findViewByResId(ChannelUtil.getIdentifier(activity, "close"));
		if (btnClose != null) {
		btnClose.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		onBeforeDismiss();
			DialogManager.getInstance().dismissAll();
		}
		});
		}

		rootView.setOnKeyListener(new View.OnKeyListener() {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		// Returning false leaves every key event unhandled here.
		return false;
		}
		});
		}

	public void setTitle(String title) {
		titleView = (TextView) findViewByResId(ChannelUtil.getIdentifier(activity, "sy233title"));
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	public void showToast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}
	
	public void hideLoading() {
		// Both runnables are delayed 80 ms and read pendingCount only when they run. Example: two
		// showLoading calls and one hideLoading leave 1, so the dialog stays; a second hideLoading
		// brings it to 0 and the dialog is dismissed.
		pendingCount--;
		rootView.postDelayed(new Runnable() {
			public void run() {
				if (pendingCount <= 0) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			};
		}, 80);
	}
	
	public void showLoading(final String msg) {
		pendingCount++;
		rootView.postDelayed(new Runnable() {
			public void run() {
				// The dialog is created once and then reused; later calls only change its tip text
				// and position.
				if (dialog == null) {
					dialog = DialogUtil.createLoadingDialog(activity, msg);
				} else {
					TextView view = (TextView)dialog.findViewById(ChannelUtil.getIdentifier(activity, "tipTextView"));
					view.setText(msg);
					DialogUtil.adjustPosition(dialog, activity);
				}
				dialog.show();
			};
		}, 80);
	}
	
	public UserInfo getUserInfo() {
		return LoginManager2.getInstance(activity).getUserInfo();
	}
	
	public void saveUserInfo(UserInfo userInfo) {
		LoginManager2.getInstance(activity).saveUserInfo(userInfo);
	}
	
	public void hideKeyboard(View view) {
		InputMethodManager manager = ((InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE));
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	public void onBeforeDismiss() {
	}
	
	public void updateContentWidth() {
		boolean isLandscape = false;
		if (contentContainer != null) {
			// An empty click listener makes the container clickable, so taps on it are consumed
			// there.
			contentContainer.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				}
			});
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				isLandscape = true;
			} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			}
			// In landscape the width is fixed at 320 dp when supportsFixedWidth allows it;
			// portrait or any other orientation wraps the content.
			contentContainer.getLayoutParams().width = (isLandscape && supportsFixedWidth()) ? DensityUtil.dip2px(activity, 320) : ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	public boolean supportsFixedWidth() {
		// Subclasses can override this to keep wrap-content width in landscape.
		return true;
	}
	
	public void applyInputFilters(EditText edit, final boolean checkFirstLetter) {
		if (edit != null) {
		edit.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {			
				// Each insertion is checked as a whole: any non-ASCII character rejects all of it,
				// while the space check looks only at its first character, so a pasted "a b"
				// passes.
				Pattern pattern = Pattern.compile("\\p{ASCII}*");				
				boolean isEnglish = pattern.matcher(source).matches();
				boolean isSpace = (TextUtils.isEmpty(source)) ? false : (source.charAt(0) == ' ');
				if (isSpace) {
					showToast("不可输入空格");
					// Returning an empty string drops the inserted text; returning source keeps
					// it.
					source = "";
				} else if (!isEnglish) {
					showToast("不能输入中文");
					source = "";
				} else if (checkFirstLetter && isEnglish && !isSpace) {
					// The letter-start rule applies only while the field is empty: typing "1" into
					// an empty field is dropped, while "a1" is kept.
					if (!TextUtils.isEmpty(source) && TextUtils.isEmpty(dest)) {
						char c = source.charAt(0);
						if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
						} else {
							showToast("只能输入字母开头");
							source = "";
						}
					}
				}
				return source;
			}
			}, new InputFilter.LengthFilter(16) });
		}
	}
	
	public void onUserInfoLoaded() {
	}
	
	public void refreshUserInfo() {
		// Drops the cached "UserInfo" entry before fetching again; on success the onUserInfoLoaded
		// hook runs, and on failure the fetch is cancelled and the dialog closed.
		SessionStore.getInstance().remove("UserInfo");
		LoginManager.getInstance().fetch(activity, new LoginManager2.LoginCallback() {
			@Override
			public void onLoginSuccess(UserInfo userInfo) {
				onUserInfoLoaded();
			}
			
			@Override
			public void onLoginFailed(int code, String msg) {
				LoginManager.getInstance().cancel();
				dismiss();
			}
		});
	}

	@Override
	public boolean onBackPressed() {
		onBeforeDismiss();
		// Runs the same onBeforeDismiss hook as the back and close buttons, then returns false to
		// ThemedDialog.
		return false;
	}
}
