/*
 * Builds, caches and switches the account, payment, settings and child-lock dialogs, creating each
 * one on first request and reusing it afterwards. One dialog at a time is tracked as current:
 * switchDialog hides the old one and shows the new one, and the back and cancel handlers use it to
 * move between pages. The login, signup and phone-purchase pages ask UserLicense2 for a
 * short-lived qid, put it in a URL drawn as a QR code, and poll that qid until the server reports
 * the end; then the account is refreshed or saved and the page closes. The oem_type integer
 * resource picks the dialog family: 0 gives the account pages checked by validateAccount, any
 * other value gives the cid pages checked by validateCid, and 2 also sends renewal to a card-code
 * page. Every asynchronous callback checks _destroyed first, so results that arrive after
 * disposeAll do not touch the dialogs.
 */
package live.fujitv;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import b00li.license.UserLicense2;
import b00li.movie.ChildLock;
import b00li.util.InputMethodUtil;
import b00li.util.LocaleManager;
import b00li.util.ViewUtil;
import b00li.widget.CustomDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.regex.Pattern;

/**
 * Holds one lazily built CustomDialog per page plus the qid state for the three QR pages. All of
 * it is driven from view listeners and UserLicense2 callbacks.
 */
public class FujiDialogs
{
	// internal states
    private boolean                     _destroyed = false;
    /**
     * Used for resources, toasts and starting activities. The settings page also casts it to
     * FujiTVActivity, so it must be that activity when the system-settings button is pressed.
     */
    private Context 					_ctx = null;
    /**
     * Last non-null dialog passed to switchDialog. It is never reset to null, so after hideCurrent
     * it still points at the hidden dialog.
     */
    private CustomDialog 				_current = null;
    private LocalChangeCallBack         _localChangeCallBack;


    // display dialogs
	private CustomDialog 				_dlgLoginMain;
	/**
	 * Dialogs with the Oem suffix are used when oem_type is nonzero; their counterparts without it
	 * are used when oem_type is 0.
	 */
	private CustomDialog 				_dlgLoginMainOem;
	private CustomDialog 				_dlgRegisterOem;
	private CustomDialog 				_dlgLoginOem;
	private CustomDialog 				_dlgMsgDlgOem;

	/**
	 * Card-code renewal page, reached from showRenewal only when oem_type is 2.
	 */
	private CustomDialog 				_dlgRenewalCode;


	private CustomDialog 				_dlgLogin;
	private CustomDialog 				_dlgRegister;
	private CustomDialog 				_dlgPay;
	private CustomDialog 				_dlgPayPC;
	private CustomDialog 				_dlgPayPhone;
	/**
	 * Shared by both showMessage overloads when oem_type is 0; each call overwrites its text.
	 */
	private CustomDialog 				_dlgMsgDlg;
	private CustomDialog 				_dlgSettings;
	/**
	 * Settings page for setting, changing or clearing the child-lock password. It is distinct from
	 * _childLockDlg below, which asks for the password.
	 */
	private CustomDialog 				_dlgChildLock;
	/**
	 * Modal prompt shown by showInputChildLockPassword; its text watcher unlocks it as soon as the
	 * typed text validates.
	 */
	private CustomDialog 				_childLockDlg;

	// For chid lock
	private ChildLock       			_childLock = null;
	/**
	 * Result of the latest child-lock prompt. It is reset to false before each showing and set to
	 * true by the text watcher on a match.
	 */
	private boolean         			_childLockPass;


	// For Login and Purchase Pages
	private UserLicense2.Qid            _qidForLogin;
	/**
	 * True from the allocateLoginQid request until its callback runs, so that repeated prepares do
	 * not start a second request. The purchase and signup flags below follow the same rule.
	 */
	private boolean                     _qidForLoginCreating;
	private UserLicense2.Qid            _qidForPurchase;
	private boolean                     _qidForPurchaseCreating;

	// For Signup Page
    private UserLicense2                _lic;
    /**
     * Qid drawn on the signup page's QR code. onSignupFirstStep sets it to null, which ends its
     * poll loop.
     */
    private UserLicense2.Qid            _qidForSignup;
    private  boolean                    _qidForSignupCreating;
    /**
     * Assigned near the end of getSettings and rewritten by the language button each time it
     * toggles the locale.
     */
    private TextView tv_language;

	/**
	 * The callback receives "ja" or "en" right after the language button changes the locale. It
	 * may stay null, in which case nothing is notified.
	 */
	public void setLocalChangeCallBack(LocalChangeCallBack _localChangeCallBack) {
		this._localChangeCallBack = _localChangeCallBack;
	}

	/**
	 * Only stores the collaborators and creates the ChildLock; every dialog is built later by its
	 * getter on first use.
	 */
	public FujiDialogs(Context ctx, UserLicense2 lic)
	{
		_ctx = ctx;
		_childLock = new ChildLock(_ctx, -1);
		_lic = lic;
	}

	// hide current dialog
	public void hideCurrent()
	{
		// Does nothing until some dialog has been passed to switchDialog.
		if (_current != null)
			_current.hide();
	}

	/**
	 * Re-shows whatever dialog was current, including one that hideCurrent had hidden.
	 */
	public void showCurrent()
	{
		if (_current != null)
			_current.show();
	}

	/**
	 * Re-applies localized text on every dialog that has already been built, by walking its
	 * content view with ViewUtil.updateTextViewRecursion. Dialogs still null are skipped.
	 */
	public void notifyLangChange() {
        if (_destroyed) {
            return;
        }

		if (_dlgLoginMainOem != null)
			ViewUtil.updateTextViewRecursion(_dlgLoginMainOem.getContentView());
		if (_dlgRegisterOem != null)
			ViewUtil.updateTextViewRecursion(_dlgRegisterOem.getContentView());
		if (_dlgLoginOem != null)
			ViewUtil.updateTextViewRecursion(_dlgLoginOem.getContentView());
		if (_dlgMsgDlgOem != null)
			ViewUtil.updateTextViewRecursion(_dlgMsgDlgOem.getContentView());
		if (_dlgRenewalCode != null)
	        ViewUtil.updateTextViewRecursion(_dlgRenewalCode.getContentView());
        if (_dlgLoginMain != null)
            ViewUtil.updateTextViewRecursion(_dlgLoginMain.getContentView());
		if (_dlgLogin != null)
			ViewUtil.updateTextViewRecursion(_dlgLogin.getContentView());
	    if (_dlgRegister != null)
            ViewUtil.updateTextViewRecursion(_dlgRegister.getContentView());
	    if (_dlgPay != null)
            ViewUtil.updateTextViewRecursion(_dlgPay.getContentView());
        if (_dlgPayPC != null)
            ViewUtil.updateTextViewRecursion(_dlgPayPC.getContentView());
        if (_dlgPayPhone != null)
            ViewUtil.updateTextViewRecursion(_dlgPayPhone.getContentView());
        if (_dlgMsgDlg != null)
            ViewUtil.updateTextViewRecursion(_dlgMsgDlg.getContentView());
        if (_dlgSettings != null)
            ViewUtil.updateTextViewRecursion(_dlgSettings.getContentView());
	    if (_dlgChildLock != null)
            ViewUtil.updateTextViewRecursion(_dlgChildLock.getContentView());
        if (_childLockDlg != null)
            ViewUtil.updateTextViewRecursion(_childLockDlg.getContentView());
	}

	/**
	 * Marks the instance destroyed before dismissing, so that callbacks still in flight see the
	 * flag and do nothing. The fields keep their references after dismissal.
	 */
	public void disposeAll()
	{
	    _destroyed = true;

		// dismiss dialogs
		if (_dlgLoginMainOem != null)
			_dlgLoginMainOem.dismiss();
		if (_dlgRegisterOem != null)
			_dlgRegisterOem.dismiss();
		if (_dlgLoginOem != null)
			_dlgLoginOem.dismiss();
		if (_dlgMsgDlgOem != null)
			_dlgMsgDlgOem.dismiss();
		if (_dlgRenewalCode != null)
			_dlgRenewalCode.dismiss();
		if (_dlgLoginMain != null)
			_dlgLoginMain.dismiss();
		if (_dlgLogin != null)
			_dlgLogin.dismiss();
        if (_dlgRegister != null)
            _dlgRegister.dismiss();
        if (_dlgPay != null)
            _dlgPay.dismiss();
        if (_dlgPayPC != null)
            _dlgPayPC.dismiss();
        if (_dlgPayPhone != null)
            _dlgPayPhone.dismiss();
        if (_dlgMsgDlg != null)
            _dlgMsgDlg.dismiss();
        if (_dlgSettings != null)
            _dlgSettings.dismiss();
		if (_dlgChildLock != null)
		    _dlgChildLock.dismiss();
		if (_childLockDlg != null)
            _childLockDlg.dismiss();
	}

	// switch active dialog
	public CustomDialog getCurrent()
	{
		// May return a dialog that is no longer visible; use isShowing to test visibility.
		return _current;
	}

	/**
	 * Hides before showing, so only one page is visible at a time. A null argument just hides the
	 * current dialog and leaves _current unchanged. Focus-driven IME handling is installed on the
	 * new content view at every switch, not only the first time it is shown.
	 */
	public void switchDialog(CustomDialog dlg)
	{
		hideCurrent();

		if (dlg != null)
		{
			_current = dlg;
			_current.show();

			InputMethodUtil.installFocusIME((ViewGroup)_current.getContentView(), true);
		}
	}

	// login dialog page (main page)
	public void showLoginMain()
	{
		// With oem_type 0 the main page is always shown. Otherwise a saved cid skips the main
		// page: for example, after a cid was stored the cid login page opens directly, while with
		// no cid (null or "") the oem main page with its signup button is shown.
		int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
		if (oemType == 0)
		{
			switchDialog(getLoginMain());
		} else
		{
            String cid = _lic.getLastCid();
			if (cid == null || cid.isEmpty())
			    switchDialog(getLoginMain());
			else
			    switchDialog(getLoginOem());
		}
	}

	/**
	 * Dispatches on oem_type alone; the saved cid does not matter here, unlike in showLoginMain.
	 */
	public CustomDialog getLoginMain()
	{
	    int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
        if (oemType != 0)
            return getLoginMainOem();
        else
            return getLoginMainOrg();
	}

	/**
	 * Built once and then returned unchanged. Its three buttons lead to the login page, to the
	 * signup page, or close the dialog without logging in.
	 */
	private CustomDialog getLoginMainOrg()
	{
		if (_dlgLoginMain != null)
			return _dlgLoginMain;

		// open dialog
		_dlgLoginMain = new CustomDialog(_ctx, R.layout.login_main_dialog, false);
        _dlgLoginMain.noDIM = true;

		final ViewGroup dlgView = (ViewGroup)_dlgLoginMain.getContentView();

		// set buttons event
		final Button btn1 = (Button)dlgView.findViewById(R.id.buttonLogin);
		btn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getLogin());
			}
		});
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonSignup);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getSignup());
			}
		});

		// set cancel button
		final Button btn3 = (Button)dlgView.findViewById(R.id.buttonFree);
		btn3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideCurrent();
			}
		});


		return _dlgLoginMain;
	}

	/**
	 * Each request refreshes the visibility of the signup controls, because a cid may have been
	 * saved since the dialog was built.
	 */
	private CustomDialog getLoginMainOem()
	{
		if (_dlgLoginMainOem != null)
		{
		    _updateLoginMainOem();
			return _dlgLoginMainOem;
		}

		// open dialog
		_dlgLoginMainOem = new CustomDialog(_ctx, R.layout.oem_login_main_dialog, false);
        _dlgLoginMainOem.noDIM = true;

		final ViewGroup dlgView = (ViewGroup)_dlgLoginMainOem.getContentView();

		// set buttons event
		final Button btn1 = (Button)dlgView.findViewById(R.id.buttonLogin);
		btn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getLoginOem());
			}
		});
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonSignup);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getSignupOem());
			}
		});

        // Runs after the listeners are set, so a freshly built page also starts with the right
        // signup visibility.
        _updateLoginMainOem();
		return _dlgLoginMainOem;
	}

    private void _updateLoginMainOem()
	{
        final ViewGroup dlgView = (ViewGroup)_dlgLoginMainOem.getContentView();
        final String cid = _lic.getLastCid();
        // A null or empty last cid shows signup; any saved cid, for example one that passed
        // validateCid, hides it with GONE so it takes no layout space.
        final int v = (cid == null || cid.isEmpty()) ? View.VISIBLE : View.GONE;

        // hide signup once a cid is known
        dlgView.findViewById(R.id.buttonSignup).setVisibility(v);
        dlgView.findViewById(R.id.textSignup).setVisibility(v);
	}

	// login dialog page
	public CustomDialog getLogin()
	{
	    int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
        if (oemType != 0)
            return getLoginOem();
        else
	       return getLoginOrg();
	}

	/**
	 * On reuse, _prepareLogin refills the fields and ensures a live login qid before the page is
	 * returned. On first build it runs before the listeners are attached. Back and cancel both go
	 * through showLoginMain, so oem_type and the saved cid decide the next page.
	 */
	private CustomDialog getLoginOrg()
	{
		if (_dlgLogin != null)
		{
			_prepareLogin();
			return _dlgLogin;
		}

		// open dialog
		_dlgLogin = new CustomDialog(_ctx, R.layout.login_dialog, false);
        _dlgLogin.noDIM = true;

		_prepareLogin();

		final ViewGroup dlgView = (ViewGroup)_dlgLogin.getContentView();

		// set buttons event
		final Button btn1 = (Button)dlgView.findViewById(R.id.buttonLogin);
		btn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_handleLogin();
			}
		});
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLoginMain();
			}
		});

		// set cancel button
		_dlgLogin.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				showLoginMain();
			}
		});


		return _dlgLogin;
	}

	/**
	 * Drops a qid whose lifeTime is negative and clears its picture, then asks for a new one
	 * unless a qid is still held or a request is already pending. An error while the login page is
	 * showing retries at once with no delay or limit. Success draws the QR code and starts
	 * polling.
	 */
	private void _allocateLoginQid()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgLogin.getContentView();
		final ImageView im = (ImageView)dlgView.findViewById(R.id.imageViewLoginQid);
		if (_qidForLogin == null || _qidForLogin.lifeTime() < 0)
		{
	           // try dispose
            _qidForLogin = null;
            im.setImageDrawable(null);
		}

		if (_qidForLogin != null)
			return;
		// Stops a second request while the first is unanswered; both callbacks reset the flag
		// before doing anything else.
		if (_qidForLoginCreating)
		    return;
		_qidForLoginCreating = true;
		// The request is sent even if the page is hidden; onQid then draws the code, but
		// _pollLoginQid returns at once because the dialog is not showing.
		_lic.allocateLoginQid(new UserLicense2.IOnQid()
	    {
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;
			    _qidForLoginCreating = false;

                Log.e("UserLicense2", "Allocate login qid failed: code=" + code + ", msg=" + msg);

                // not allow failure
                if ( _dlgLogin.isShowing() )
                    _allocateLoginQid();
			}

			@Override
			public void onQid(UserLicense2.Qid qid)
			{
                if ( _destroyed )
                    return;
			    _qidForLoginCreating = false;
				_qidForLogin = qid;
				_afterLoginQidCreated();
			}
	    });
	}

	/**
	 * Encodes the text as UTF-8 with error correction level H and a quiet zone of 4, scaled by the
	 * writer to roughly the requested size. It then crops the result and converts it to an opaque
	 * black-on-white ARGB_8888 bitmap. It returns null when encoding throws WriterException.
	 */
	static Bitmap makeQRCode(String url, int devWidth, int devHeight)
	{
		try
		{
			Hashtable<EncodeHintType,Object> hint = new Hashtable<EncodeHintType,Object>();
			hint.put(EncodeHintType.CHARACTER_SET, "utf-8");
			hint.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H );
			hint.put(EncodeHintType.MARGIN, 4);

			BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, devWidth, devHeight, hint);

			// crop to the code area plus a 2 module border
			int[] rect = matrix.getEnclosingRectangle();
			// The offsets are in pixels of the scaled matrix. For example, an enclosing rectangle
			// {40, 40, 200, 200} becomes {38, 38, 204, 204}: 2 extra pixels on each side. The
			// bitmap returned is that cropped size rather than devWidth by devHeight.
			rect[0] -= 2;
			rect[1] -= 2;
			rect[2] += 4;
			rect[3] += 4;
			BitMatrix bm = new BitMatrix(rect[2], rect[3]);
			bm.clear();
			for (int i=0; i<rect[2]; i++)
				for (int j=0; j<rect[3]; j++)
					if (matrix.get(rect[0]+i, rect[1]+j))
						bm.set(i, j);

			int qrWidth = bm.getWidth();
			int qrHeight = bm.getHeight();
			int[] pixels = new int[qrWidth * qrHeight];
			for (int y = 0; y < qrHeight; y++)
			{
				for (int x = 0; x < qrWidth; x++)
				{
					// Set cells become opaque black and clear cells opaque white, stored row by
					// row at index y * qrWidth + x.
					if (bm.get(x, y))
						pixels[y * qrWidth + x] = 0xFF000000;
					else
						pixels[y * qrWidth + x] = 0xFFFFFFFF;
				}
			}

			Bitmap bmp = Bitmap.createBitmap(qrWidth, qrHeight, Bitmap.Config.ARGB_8888);
			bmp.setPixels(pixels, 0, qrWidth, 0, 0, qrWidth, qrHeight);

			return bmp;
		} catch (WriterException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Builds the login URL from the login_web_page resource and appends the fragment parameters
	 * login_qid, device_id and app_id. For qid Q, device D and app A this gives
	 * "<page>#login_qid=Q&device_id=D&app_id=A". The code is sized to the ImageView's current
	 * width and height.
	 */
	private void _afterLoginQidCreated()
	{
        final ViewGroup dlgView = (ViewGroup)_dlgLogin.getContentView();
        final ImageView im = (ImageView)dlgView.findViewById(R.id.imageViewLoginQid);

		String url = _ctx.getResources().getString(R.string.login_web_page);
        url += "#login_qid=" + _qidForLogin.getQid();
        url += "&device_id=" + _lic.getDeviceId();
        url += "&app_id=" + _ctx.getResources().getString(R.string.app_id);


        Bitmap bmp = makeQRCode(url, im.getWidth(), im.getHeight());
		im.setImageBitmap(bmp);

		{
	        final String cUrl = url;
	        // A long press opens the same URL through an ACTION_VIEW intent. Launch failures are
	        // only printed, and returning false leaves the long click unconsumed.
	        im.setOnLongClickListener(new View.OnLongClickListener() {

	            @Override
	            public boolean onLongClick(View view) {
	                try {
	                    Intent intent = new Intent();
	                    intent.setAction("android.intent.action.VIEW");
	                    Uri content_url = Uri.parse(cUrl);
	                    intent.setData(content_url);
	                    _ctx.startActivity(intent);
	                } catch (Throwable e) {
	                    e.printStackTrace();
	                }
	                return false;
	            }
	        });
		}


		// Polling is tied to this exact Qid object, so a later replacement or clearing of
		// _qidForLogin ends this loop at its next check.
		final UserLicense2.Qid qid = _qidForLogin;
		_pollLoginQid(qid);
	}

	/**
	 * Each callback schedules the next poll, forming a loop with no delay of its own. The loop
	 * stops when the qid's lifeTime reaches zero, when _qidForLogin no longer refers to it, or
	 * when the login page is hidden. A NOTFOUND error also ends it; any other error polls again.
	 */
	private void _pollLoginQid(final UserLicense2.Qid qid)
	{
		if (qid.lifeTime() <= 0 || _qidForLogin != qid || !_dlgLogin.isShowing())
			return;

		_lic.pollQid(qid.getQid(), new UserLicense2.IOnPoll()
		{
			@Override
			public void onError(String code, String msg)
			{
	            if ( _destroyed )
	                return;

				if (code.equals("NOTFOUND"))
				    return;

				// poll again
				_pollLoginQid(qid);
			}

			@Override
			public void onPoll(UserLicense2.PollInformation ol)
			{
	            if ( _destroyed )
	                return;

				// A poll result whose type differs from the value expected for login ends the loop
				// without a retry or a message.
				if (ol.type != 1668050791)
				    return;

				if (!ol.end)
				{
					_pollLoginQid(qid);
					return;
				}

				// Only an ended poll with status Integer.MAX_VALUE and a non-null state is treated
				// as a completed login. Its state is parsed into AccountInfo; a parse failure is
				// printed and the flow stops. An ended poll with any other status stops silently.
				if (ol.status == Integer.MAX_VALUE && ol.state != null)
				{
                    try
                    {
                        UserLicense2.AccountInfo acInfo = UserLicense2.AccountInfo.fromJSON(ol.state, true);
                        onLoginFirstStep(acInfo);
                    } catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
				}
			}
		});
	}

    /**
     * Prefills the last account used, always clears the password, and makes sure a live login qid
     * is shown.
     */
    private void _prepareLogin()
	{
        final ViewGroup dlgView = (ViewGroup)_dlgLogin.getContentView();

        EditText editAccount = (EditText)dlgView.findViewById(R.id.editTextAccount);
        editAccount.setText(_lic.getLastAccount());

		EditText editPassword = (EditText)dlgView.findViewById(R.id.editTextPassword);
		editPassword.setText("");

        _allocateLoginQid();
	}

	static boolean validateAccount(String account)
	{
	    if (account.length() > 64)
	        return false;

	    if (!Pattern.compile("^([^@]+)@[a-zA-Z\\-0-9]+(\\.[a-zA-Z\\-0-9]+){1,5}$").matcher(account).matches())
	        return false;

	    return true;
	}

	/**
	 * Checks the trimmed account and the untrimmed, non-empty password. The login qid is passed
	 * along only while its lifeTime is positive, and null otherwise. The login button stays
	 * disabled until either callback runs, which prevents duplicate submissions.
	 */
	private void _handleLogin()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgLogin.getContentView();

		EditText editAccount = (EditText)dlgView.findViewById(R.id.editTextAccount);
		String account = editAccount.getText().toString().trim();

		if (!validateAccount(account))
		{
			Toast.makeText(_ctx, R.string.msg_bad_account_format, Toast.LENGTH_LONG).show();
			return;
		}

		EditText editPassword = (EditText)dlgView.findViewById(R.id.editTextPassword);
		String password = editPassword.getText().toString();
		if (password.equals(""))
		{
			Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
			return;
		}

		final Button btn = (Button)dlgView.findViewById(R.id.buttonLogin);
		String qid = null;
		if (_qidForLogin != null && _qidForLogin.lifeTime() > 0)
			qid = _qidForLogin.getQid();

		btn.setEnabled(false);
		_lic.login(account, password, qid, new UserLicense2.IOnLogin()
		{
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;

	           btn.setEnabled(true);
	           showError(code, msg);
			}

			@Override
			public void onLogin(UserLicense2.AccountInfo info)
			{
                if ( _destroyed )
                    return;

	           btn.setEnabled(true);
	           onLoginFirstStep(info);
			}
		});

	}

    /**
     * Shared second step for password login and for a completed QR poll. It first clears
     * _qidForLogin, which ends any poll loop and makes the next prepare allocate a new qid. It
     * gives up if the login page is hidden or the info has neither account nor customer data.
     */
    private void onLoginFirstStep(final UserLicense2.AccountInfo acInfo)
    {
        _qidForLogin = null;
        if ( !_dlgLogin.isShowing() )
            return;

        if ( !acInfo.hasAccountInfo() && !acInfo.hasCustomerInfo() )
            return;

        String appProductId = _ctx.getResources().getString(R.string.app_product_id);

        // Authorizes against the first product the account lists, or against the app_product_id
        // resource when the list is null or empty.
        String pid = appProductId;
        if (acInfo.products != null && acInfo.products.length != 0)
            pid = acInfo.products[0].pid;

        // get authed
        _lic.refreshAccount(acInfo, null, pid, new UserLicense2.IOnLogin()
        {
            @Override
            public void onError(String code, String msg)
            {
                if ( _destroyed )
                    return;

                if ( !_dlgLogin.isShowing() )
                    return;

                showError(code, msg);
            }

            @Override
            public void onLogin(UserLicense2.AccountInfo info)
            {
                if ( _destroyed )
                    return;

                if ( !_dlgLogin.isShowing() )
                    return;

                // merge account info and save
                acInfo.updateAccountInfo(info);
                _lic.saveAccount(acInfo);

                hideCurrent();

                // rent remind
                UserLicense2.ProductInfo pi = acInfo.getCurrentProduct();
                // A disabled product opens the message dialog. An enabled product with leftTime 0
                // or below shows a toast and then the renewal flow, which replaces the page hidden
                // just above. A product with time left ends the flow with no dialog.
                if (pi != null)
                {
                    if (!pi.enabled)
                        showMessage(R.string.msg_service_disabled);
                    else if (pi.leftTime <= 0)
                    {
                        Toast.makeText(_ctx, R.string.msg_service_expired, Toast.LENGTH_LONG).show();

                        showRenewal();
                    }
                }

            }
        });
    }

    /**
     * Reuse refills the cid and clears the password. Back and cancel go to the oem main page when
     * no cid has been saved; otherwise they only close the dialog.
     */
    private CustomDialog getLoginOem()
	{
        if (_dlgLoginOem != null)
        {
            _prepareLoginOem();
            return _dlgLoginOem;
        }

        // open dialog
        _dlgLoginOem = new CustomDialog(_ctx, R.layout.oem_login_dialog, false);
        _dlgLoginOem.noDIM = true;

        _prepareLoginOem();

        final ViewGroup dlgView = (ViewGroup)_dlgLoginOem.getContentView();

        // set buttons event
        final Button btn1 = (Button)dlgView.findViewById(R.id.buttonLogin);
        btn1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _handleLoginOem();
            }
        });
        final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
        btn2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String cid = _lic.getLastCid();
                if (cid == null || cid.isEmpty())
                {
	                switchDialog(getLoginMainOem());
                }
				else
                {
	                hideCurrent();
                }
            }
        });

        // set cancel button
        _dlgLoginOem.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                final String cid = _lic.getLastCid();
                if (cid == null || cid.isEmpty())
                {
	                switchDialog(getLoginMainOem());
                }
				else
                {
	                hideCurrent();
                }
            }
        });

        return _dlgLoginOem;

	}

    /**
     * The cid field is filled with the last saved cid, which may be null or empty on a first run.
     */
    private void _prepareLoginOem()
	{
        final ViewGroup dlgView = (ViewGroup)_dlgLoginOem.getContentView();

        EditText editAccount = (EditText) dlgView.findViewById(R.id.editTextAccount);
        editAccount.setText(_lic.getLastCid());

        EditText editPassword = (EditText) dlgView.findViewById(R.id.editTextPassword);
        editPassword.setText("");

	}

	/**
	 * Requires exactly 13 characters: four letters from A–F or S, then nine digits. For example
	 * "ABCS123456789" passes; "ABCG123456789" fails on the G, and "ABCS12345678" fails on length.
	 */
	static boolean validateCid(String cid)
	{
		if (cid.length() != 13)
		    return false;

		if (!Pattern.compile("^[A-FS]{4}[0-9]{9}$").matcher(cid).matches())
		    return false;

		return true;
	}

	/**
	 * Requires exactly nine ASCII digits; for example "012345678" passes and "01234567a" fails.
	 */
	static boolean validateSN(String no)
	{
		if (no.length() != 9)
		    return false;

		if (!Pattern.compile("^[0-9]{9}$").matcher(no).matches())
		    return false;

		return true;
	}


    /**
     * Logs in by cid without a qid and saves the returned info directly, with no refresh step. It
     * then hides the page and applies the same product reminder as the account login.
     */
    private void _handleLoginOem()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgLoginOem.getContentView();

		EditText editAccount = (EditText)dlgView.findViewById(R.id.editTextAccount);
		String cid = editAccount.getText().toString().trim();

		if (!validateCid(cid))
		{
			Toast.makeText(_ctx, R.string.msg_bad_cid, Toast.LENGTH_LONG).show();
			return;
		}

		EditText editPassword = (EditText)dlgView.findViewById(R.id.editTextPassword);
		String password = editPassword.getText().toString();
		if (password.equals(""))
		{
			Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
			return;
		}

		final Button btn = (Button)dlgView.findViewById(R.id.buttonLogin);

		btn.setEnabled(false);
		_lic.loginByCid(cid, password, null, null, new UserLicense2.IOnLogin()
		{
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;

	           btn.setEnabled(true);
	           showError(code, msg);
			}

			@Override
			public void onLogin(UserLicense2.AccountInfo info)
			{
                if ( _destroyed )
                    return;

	           btn.setEnabled(true);
               _lic.saveAccount(info);

               hideCurrent();

	           // rent remind
               UserLicense2.ProductInfo pi = info.getCurrentProduct();
               if (pi != null)
               {
            	   if (!pi.enabled)
            		   showMessage(R.string.msg_service_disabled);
            	   else if (pi.leftTime <= 0)
            	   {
            		   Toast.makeText(_ctx, R.string.msg_service_expired, Toast.LENGTH_LONG).show();

            		   showRenewal();
            	   }
               }
			}
		});

	}

	/**
	 * Maps known error codes to localized toasts; AUTH reuses the bad-password text. Any other
	 * code shows the raw code and message.
	 */
	private void showError(String code, String msg)
	{
		if (code.equals("AUTH"))
			Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
		else if (code.equals("NETWORK"))
			Toast.makeText(_ctx, R.string.auth_activate_statu_network_error, Toast.LENGTH_LONG).show();
		else if (code.equals("SERVER"))
			Toast.makeText(_ctx, R.string.msg_server_not_recognized, Toast.LENGTH_LONG).show();
		else if (code.equals("DUP"))
			Toast.makeText(_ctx, R.string.msg_account_exists, Toast.LENGTH_LONG).show();
		else if (code.equals("NOTFOUND"))
			Toast.makeText(_ctx, R.string.msg_account_not_found, Toast.LENGTH_LONG).show();
		else if (code.equals("BANED"))
			Toast.makeText(_ctx, R.string.msg_baned, Toast.LENGTH_LONG).show();
		else
			Toast.makeText(_ctx, "SERVER ERROR\nCODE: " + code + "\nMSG: " + msg, Toast.LENGTH_LONG).show();
	}

	// signup dialog page
	public CustomDialog getSignup()
	{
	    // Like getLogin, this chooses only by oem_type.
	    int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
        if (oemType != 0)
            return getSignupOem();
        else
            return getSignupOrg();
	}

    /**
     * On reuse it clears every field and ensures a signup qid. Back and cancel route through
     * showLoginMain.
     */
    private CustomDialog getSignupOrg()
	{
		if (_dlgRegister != null)
		{
			_prepareSignup();
			return _dlgRegister;
		}

		// open dialog
		_dlgRegister = new CustomDialog(_ctx, R.layout.register_dialog, false);
        _dlgRegister.noDIM = true;

		_prepareSignup();

		final ViewGroup dlgView = (ViewGroup)_dlgRegister.getContentView();

		// set buttons event
		final Button btn1 = (Button)dlgView.findViewById(R.id.buttonRegister);
		btn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_handleSignup();
			}
		});
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLoginMain();
			}
		});

		// set cancel button
		_dlgRegister.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				showLoginMain();
			}
		});


		return _dlgRegister;
	}

	/**
	 * Back and cancel always return to the oem main page, whatever cid is saved.
	 */
	private CustomDialog getSignupOem()
	{
        if (_dlgRegisterOem != null)
        {
            _prepareSignupOem();
            return _dlgRegisterOem;
        }

        // open dialog
        _dlgRegisterOem = new CustomDialog(_ctx, R.layout.oem_register_dialog, false);
        _dlgRegisterOem.noDIM = true;

        _prepareSignupOem();

        final ViewGroup dlgView = (ViewGroup)_dlgRegisterOem.getContentView();

        // set buttons event
        final Button btn1 = (Button)dlgView.findViewById(R.id.buttonRegister);
        btn1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _handleSignupOem();
            }
        });
        final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
        btn2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchDialog(getLoginMainOem());
            }
        });

        // set cancel button
        _dlgRegisterOem.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                switchDialog(getLoginMainOem());
            }
        });

        return _dlgRegisterOem;
	}



    /**
     * Unlike the login page, the account field is emptied rather than prefilled.
     */
    private void _prepareSignup()
	{
        final ViewGroup dlgView = (ViewGroup)_dlgRegister.getContentView();

        EditText editAccount = (EditText)dlgView.findViewById(R.id.editTextAccount);
        editAccount.setText("");

		EditText editPassword = (EditText)dlgView.findViewById(R.id.editTextPassword);
		editPassword.setText("");

		EditText editAgainPassword = (EditText)dlgView.findViewById(R.id.editTextAgainPassword);
		editAgainPassword.setText("");

        _allocateSignupQid();
	}

    /**
     * Only the two password fields are cleared: this page has no account field, and no qid is
     * allocated for it.
     */
    private void _prepareSignupOem()
	{
        final ViewGroup dlgView = (ViewGroup) _dlgRegisterOem.getContentView();

        EditText editPassword = (EditText) dlgView.findViewById(R.id.editTextPassword);
        editPassword.setText("");

        EditText editAgainPassword = (EditText) dlgView.findViewById(R.id.editTextAgainPassword);
        editAgainPassword.setText("");
    }

	/**
	 * Mirrors _allocateLoginQid for the signup page, including the immediate, unlimited retry
	 * while the page is showing.
	 */
	private void _allocateSignupQid()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgRegister.getContentView();
		final ImageView im = (ImageView)dlgView.findViewById(R.id.imageViewRegisterQid);
		if (_qidForSignup == null || _qidForSignup.lifeTime() < 0)
		{
	           // try dispose
            _qidForSignup = null;
            im.setImageDrawable(null);
		}

		if (_qidForSignup != null)
			return;
		if (_qidForSignupCreating)
		    return;
		_qidForSignupCreating = true;
		_lic.allocateRegisterQid(new UserLicense2.IOnQid()
	    {
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;
			    _qidForSignupCreating = false;

                Log.e("UserLicense2", "Allocate signup qid failed: code=" + code + ", msg=" + msg);

                // not allow failure
                if ( _dlgRegister.isShowing() )
                    _allocateSignupQid();
			}

			@Override
			public void onQid(UserLicense2.Qid qid)
			{
                if ( _destroyed )
                    return;
			    _qidForSignupCreating = false;
				_qidForSignup = qid;
				_afterSignupQidCreated();
			}
	    });
	}

	private void _afterSignupQidCreated()
	{
        final ViewGroup dlgView = (ViewGroup)_dlgRegister.getContentView();
        final ImageView im = (ImageView)dlgView.findViewById(R.id.imageViewRegisterQid);

        String url = _ctx.getResources().getString(R.string.register_web_page);
        // Uses the same login_qid parameter name as the login URL, but builds on the
        // register_web_page resource.
        url += "#login_qid=" + _qidForSignup.getQid();
        url += "&device_id=" + _lic.getDeviceId();
        url += "&app_id=" + _ctx.getResources().getString(R.string.app_id);

        Bitmap bmp = makeQRCode(url, im.getWidth(), im.getHeight());
		im.setImageBitmap(bmp);
		{
	        final String cUrl = url;
	        im.setOnLongClickListener(new View.OnLongClickListener() {

	            @Override
	            public boolean onLongClick(View view) {
	                try {
	                    Intent intent = new Intent();
	                    intent.setAction("android.intent.action.VIEW");
	                    Uri content_url = Uri.parse(cUrl);
	                    intent.setData(content_url);
	                    _ctx.startActivity(intent);
	                } catch (Throwable e) {
	                    e.printStackTrace();
	                }
	                return false;
	            }
	        });
		}

		final UserLicense2.Qid qid = _qidForSignup;
		_pollSignupQid(qid);

	}

	/**
	 * Same loop and stop rules as _pollLoginQid, tied to _qidForSignup and the signup page, with
	 * its own expected poll type.
	 */
	private void _pollSignupQid(final UserLicense2.Qid qid)
	{
		if (qid.lifeTime() <= 0 || _qidForSignup != qid || !_dlgRegister.isShowing())
			return;

		_lic.pollQid(qid.getQid(), new UserLicense2.IOnPoll()
		{
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;

				if (code.equals("NOTFOUND"))
				    return;

				// poll again
				_pollSignupQid(qid);
			}

			@Override
			public void onPoll(UserLicense2.PollInformation ol)
			{
                if ( _destroyed )
                    return;

				if (ol.type != 1668441447)
				    return;

				if (!ol.end)
				{
					_pollSignupQid(qid);
					return;
				}

				// Only an ended poll with status Integer.MAX_VALUE and a state starts
				// onSignupFirstStep; a parse failure is printed and the flow stops.
				if (ol.status == Integer.MAX_VALUE && ol.state != null)
				{
                    try
                    {
                        UserLicense2.AccountInfo acInfo = UserLicense2.AccountInfo.fromJSON(ol.state, true);
                        onSignupFirstStep(acInfo);
                    } catch (Throwable e)
                    {
                        e.printStackTrace();
                    }
				}
			}
		});

	}

    /**
     * Mirrors onLoginFirstStep without the product reminder. Its error path also shows the toast
     * when the signup page is already hidden.
     */
    private void onSignupFirstStep(final UserLicense2.AccountInfo acInfo)
	{
		_qidForSignup = null;
		if ( !_dlgRegister.isShowing() )
			return;

		if ( !acInfo.hasAccountInfo() && !acInfo.hasCustomerInfo() )
			return;

		String appProductId = _ctx.getResources().getString(R.string.app_product_id);

		String pid = appProductId;
		if (acInfo.products != null && acInfo.products.length != 0)
			pid = acInfo.products[0].pid;

		// get authed
		_lic.refreshAccount(acInfo, null, pid, new UserLicense2.IOnLogin()
		{
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;

	            showError(code, msg);
			}

			@Override
			public void onLogin(UserLicense2.AccountInfo info)
			{
                if ( _destroyed )
                    return;

                if ( !_dlgRegister.isShowing() )
                    return;
				// merge account info and save
                acInfo.updateAccountInfo(info);
                _lic.saveAccount(acInfo);

                hideCurrent();
			}
		});
	}

    /**
     * Validation runs in order: account format, non-empty password, non-empty confirmation, then
     * equality; each failure shows one toast and stops. The retailer_id and app_product_id
     * resources go with the request, and the qid is included only while its lifeTime is positive.
     */
    private void _handleSignup()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgRegister.getContentView();

		EditText editAccount = (EditText)dlgView.findViewById(R.id.editTextAccount);
		String account = editAccount.getText().toString().trim();

		if (!validateAccount(account))
		{
			Toast.makeText(_ctx, R.string.msg_bad_account_format, Toast.LENGTH_LONG).show();
			return;
		}

		EditText editPassword = (EditText)dlgView.findViewById(R.id.editTextPassword);
		String password = editPassword.getText().toString();
		if (password.equals(""))
		{
			Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
			return;
		}
		EditText editAgainPassword = (EditText)dlgView.findViewById(R.id.editTextAgainPassword);
		String agpass = editAgainPassword.getText().toString();
		if (agpass.equals(""))
		{
			Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
			return;
		}
		if (!password.equals(agpass))
		{
			Toast.makeText(_ctx, R.string.msg_password_not_match, Toast.LENGTH_LONG).show();
			return;
		}

		final Button btn = (Button)dlgView.findViewById(R.id.buttonRegister);
		String qid = null;
		if (_qidForSignup != null && _qidForSignup.lifeTime() > 0)
			qid = _qidForSignup.getQid();

        String appProductId = _ctx.getResources().getString(R.string.app_product_id);
        String retailerId = _ctx.getResources().getString(R.string.retailer_id);

		btn.setEnabled(false);
		_lic.registerAccount(account, password, retailerId, appProductId, qid, new UserLicense2.IOnLogin()
		{
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;

	            btn.setEnabled(true);
	            showError(code, msg);
			}

			@Override
			public void onLogin(UserLicense2.AccountInfo info)
			{
                if ( _destroyed )
                    return;

	           btn.setEnabled(true);
	           onSignupFirstStep(info);
			}
		});
	}

    /**
     * Needs only a matching pair of non-empty passwords. The returned account info is saved and
     * the page closed without the refresh step.
     */
    private void _handleSignupOem()
	{
        final ViewGroup dlgView = (ViewGroup)_dlgRegisterOem.getContentView();

        EditText editPassword = (EditText)dlgView.findViewById(R.id.editTextPassword);
        String password = editPassword.getText().toString();
        if (password.equals(""))
        {
            Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
            return;
        }
        EditText editAgainPassword = (EditText)dlgView.findViewById(R.id.editTextAgainPassword);
        String agpass = editAgainPassword.getText().toString();
        if (agpass.equals(""))
        {
            Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
            return;
        }
        if (!password.equals(agpass))
        {
            Toast.makeText(_ctx, R.string.msg_password_not_match, Toast.LENGTH_LONG).show();
            return;
        }

		final Button btn = (Button)dlgView.findViewById(R.id.buttonRegister);

        String appProductId = _ctx.getResources().getString(R.string.app_product_id);
        String retailerId = _ctx.getResources().getString(R.string.retailer_id);

        btn.setEnabled(false);
        _lic.registerCid(appProductId, retailerId, password, null, new UserLicense2.IOnLogin()
		{
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;

	            btn.setEnabled(true);
	            showError(code, msg);
			}

			@Override
			public void onLogin(UserLicense2.AccountInfo info)
			{
                if ( _destroyed )
                    return;

	            btn.setEnabled(true);
	            _lic.saveAccount(info);

	            hideCurrent();
			}
		});
	}

	// setting main dialog page
	public void showSystemSettings()
	{
		switchDialog(getSettings());
	}

	/**
	 * Built once. Nonzero oem_type hides the textView element, as on the child-lock and pay pages.
	 */
	public CustomDialog getSettings()
	{
		if (_dlgSettings != null)
			return _dlgSettings;

		// create dialog
		_dlgSettings = new CustomDialog(_ctx, R.layout.settings_main_dialog, false);
        _dlgSettings.noDIM = true;

		// prepare settings
		final ViewGroup dlgView = (ViewGroup)_dlgSettings.getContentView();

		int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
		if (oemType != 0)
		{
			final View txt = dlgView.findViewById(R.id.textView);
			txt.setVisibility(View.GONE);
		}

		// open system settings
		final ImageButton btnSysSettings = (ImageButton)dlgView.findViewById(R.id.buttonSysSettings);
		btnSysSettings.setOnClickListener(new View.OnClickListener()
		{
			// This cast requires _ctx to be a FujiTVActivity; any other Context throws
			// ClassCastException when the button is pressed.
			@Override
			public void onClick(View v)
			{
				((FujiTVActivity)_ctx).lauchSettings();
			}
		});

		// enable child lock
		final ImageButton btnChildLock = (ImageButton)dlgView.findViewById(R.id.buttonChildLock);
		btnChildLock.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getChildLockDialog());
			}
		});

		final ImageButton btnLogout = (ImageButton)dlgView.findViewById(R.id.buttonLogout);
		btnLogout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_handleLogout();
			}
		});


		// set buttons event
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    hideCurrent();
			}
		});
		final ImageButton btn3 = (ImageButton) dlgView.findViewById(R.id.buttonLanguage);
		btn3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A two-way toggle: "en" switches to "ja", and any other language, for example
				// "fr", switches to "en". The callback and the label follow the new value.
				if (LocaleManager.getLanguage(_ctx).equals("en"))
				{
					LocaleManager.setNewLocale(_ctx, "ja");
					if (_localChangeCallBack != null)
						_localChangeCallBack.onChange("ja");
					tv_language.setText(R.string.setting_language_setup_jp);
				}
				else
				{
					LocaleManager.setNewLocale(_ctx, "en");
					if (_localChangeCallBack != null)
						_localChangeCallBack.onChange("en");
					tv_language.setText(R.string.setting_language_setup_en);
				}
			}
		});


		// Looked up after the listener above is installed; the listener reads the field when
		// clicked, so the label found here is the one it updates.
		tv_language = (TextView)dlgView.findViewById(R.id.tv_language);
		if (tv_language != null) {
			if (LocaleManager.getLanguage(_ctx).equals("en"))
				tv_language.setText(R.string.setting_language_setup_en);
			else
				tv_language.setText(R.string.setting_language_setup_jp);
		}

		return _dlgSettings;
	}

	/**
	 * Launches the explicit component named by the settings_app_package and settings_app_activity
	 * resources when both are non-empty, or the generic system settings screen otherwise. Launch
	 * failures are printed and ignored.
	 */
	public void lauchSettings()
	{
		String packageName = _ctx.getResources().getString(R.string.settings_app_package);
		String activity = _ctx.getResources().getString(R.string.settings_app_activity);

		if (!packageName.equals("") && !activity.equals(""))
		{
			Intent intent = new Intent();
			try
			{
				ComponentName cn = new ComponentName(packageName, activity);
				intent.setComponent(cn);
				intent.setAction("android.intent.action.VIEW");
				_ctx.startActivity(intent);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			try
			{
				_ctx.startActivity(intent);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Logs out first, so showLoginMain sees the cleared state when it chooses between the main and
	 * cid pages.
	 */
	private void _handleLogout()
	{
		_lic.logout();
		showLoginMain();
	}

	/**
	 * Clears all three fields. The old-password field is enabled and focused only when a password
	 * is already set; otherwise focus goes to the new-password field.
	 */
	private void resetChildLockDialog()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgChildLock.getContentView();

		final EditText editOld = (EditText)dlgView.findViewById(R.id.editTextOldPassword);
		final EditText editNew = (EditText)dlgView.findViewById(R.id.editTextNewPassword);
		final EditText editAgain = (EditText)dlgView.findViewById(R.id.editTextAgainPassword);

		editOld.setText("");
		editNew.setText("");
		editAgain.setText("");


		final boolean hasPassword = _childLock.hasPassword();
		if (hasPassword)
		{
			editOld.setEnabled(true);
			editOld.requestFocus();
		} else
		{
			editOld.setEnabled(false);
			editNew.requestFocus();
		}

	}

	// Child lock dialog
	public CustomDialog getChildLockDialog()
	{
		if (_dlgChildLock != null)
		{
			resetChildLockDialog();
			return _dlgChildLock;
		}

		// create dialog
		_dlgChildLock = new CustomDialog(_ctx, R.layout.settings_child_lock_dialog, false);
        _dlgChildLock.noDIM = true;

		// prepare settings
		final ViewGroup dlgView = (ViewGroup)_dlgChildLock.getContentView();

		int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
		if (oemType != 0)
		{
			final View txt = dlgView.findViewById(R.id.textView);
			txt.setVisibility(View.GONE);
		}

		// set buttons event
		final Button btn1 = (Button)dlgView.findViewById(R.id.buttonSave);
		btn1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_handleSaveChildLock();
			}
		});
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getSettings());
			}
		});

		// set cancel button
		_dlgChildLock.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				switchDialog(getSettings());
			}
		});

		EditText editAgain = (EditText)dlgView.findViewById(R.id.editTextAgainPassword);
		final Button saveBtn = (Button)dlgView.findViewById(R.id.buttonSave);
		// The IME done action on the confirmation field triggers the save button, and the event is
		// consumed only when performClick reports a handled click.
		editAgain.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// IME "done" action saves
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					return saveBtn.performClick();
				}
				return false;
			}
		});

		resetChildLockDialog();
		return _dlgChildLock;
	}

	/**
	 * The confirmation is checked before the old password, and the old password only when one is
	 * set. An empty new password clears the lock: with no password set, "" and "" stores "" and
	 * shows the cleared message.
	 */
	private void _handleSaveChildLock()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgChildLock.getContentView();

		final EditText editOld = (EditText)dlgView.findViewById(R.id.editTextOldPassword);
		final EditText editNew = (EditText)dlgView.findViewById(R.id.editTextNewPassword);
		final EditText editAgain = (EditText)dlgView.findViewById(R.id.editTextAgainPassword);

		String pswNew = editNew.getText().toString();
		String pswOld = editOld.getText().toString();

		String pswAgain = editAgain.getText().toString();

		if (!pswAgain.equals(pswNew))
		{
			Toast.makeText(_ctx, R.string.msg_password_bad, Toast.LENGTH_SHORT).show();
			return;
		}

		if (_childLock.hasPassword() && !pswOld.equals(_childLock.getPassword()))
		{
			Toast.makeText(_ctx, R.string.msg_old_password_bad, Toast.LENGTH_SHORT).show();
			return;
		}

		_childLock.setPassword(pswNew);
		if (pswNew.equals(""))
			Toast.makeText(_ctx, R.string.msg_password_clear, Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(_ctx, R.string.msg_password_set, Toast.LENGTH_SHORT).show();

		// back
		switchDialog(getSettings());
	}

	public ChildLock getChildLock()
	{
		return _childLock;
	}

	/**
	 * Returns true at once when the lock prompt is disabled. Otherwise it clears the field, shows
	 * the modal prompt and returns whatever _childLockPass holds when showModal returns.
	 */
	public boolean showInputChildLockPassword()
	{
		if (!_childLock.getShowChildLock())
			return true;

		_childLockPass = false;
		if (_childLockDlg != null)
		{
			((EditText)_childLockDlg.getContentView().findViewById(R.id.editTextChildLockPassword)).setText("");
			_childLockDlg.showModal();
			return _childLockPass;
		}

		// Created once and reused; later calls empty the field and show it again.
		_childLockDlg = new CustomDialog(_ctx, R.layout.child_lock_dialog, true);
		_childLockDlg.setTitle(R.string.child_lock_title);

		// come here need user check
		final ViewGroup dlgView = (ViewGroup)_childLockDlg.getContentView();

		final EditText txtPassword = (EditText)dlgView.findViewById(R.id.editTextChildLockPassword);
		txtPassword.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Ignores text changes while hidden, such as the field being emptied before the
				// prompt is shown.
				if (!_childLockDlg.isShowing())
					return;

				// Checks after every keystroke, so the prompt closes as soon as the typed text
				// validates; there is no submit button.
				if (_childLock.validatePassword(txtPassword.getText().toString(), true))
				{
					_childLockPass = true;
					_childLockDlg.hide();
				} else
				{
					_childLockPass = false;
				}
			}
		});

		// open dialog
		_childLockDlg.showModal();

		return _childLockPass;
	}

	/**
	 * False before any switch. Otherwise it reports whether the last switched dialog is visible.
	 */
	public boolean isShowing()
	{
		if (_current == null)
			return false;

		return _current.isShowing();
	}

	// rent dialog page
	public void showRenewal()
	{
		UserLicense2.AccountInfo acInfo = _lic.getCurrentAccountInfo();
		if (acInfo == null)
		{
			Toast.makeText(_ctx, R.string.msg_need_login_register, Toast.LENGTH_LONG).show();
			showLoginMain();
			return;
		}

		final int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
		if (oemType == 2)
			switchDialog(getRenewalCode());
		else
			switchDialog(getPay());
	}

	// recharge by card code
	public CustomDialog getRenewalCode()
	{
		if (_dlgRenewalCode != null)
			return _dlgRenewalCode;

		// create dialog
		_dlgRenewalCode = new CustomDialog(_ctx, R.layout.oem_charge_dialog, false);
        _dlgRenewalCode.noDIM = true;

		ViewGroup dlgView = (ViewGroup)_dlgRenewalCode.getContentView();

		final Button btnRenew = (Button)dlgView.findViewById(R.id.buttonRenew);

		btnRenew.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_handleRenewalCode();
			}
		});

		// set buttons event
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    hideCurrent();
			}
		});


		return _dlgRenewalCode;
	}

	/**
	 * The card number must pass validateSN before the account check. Without account or customer
	 * data the login page opens instead.
	 */
	private void _handleRenewalCode()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgRenewalCode.getContentView();
		final Button btnRenew = (Button)dlgView.findViewById(R.id.buttonRenew);

		final EditText no = (EditText)dlgView.findViewById(R.id.editTextNo);
		final String sn = no.getText().toString().trim();
		if (!validateSN(sn))
		{
			Toast.makeText(_ctx, R.string.msg_bad_no, Toast.LENGTH_LONG).show();
			return;
		}

		UserLicense2.AccountInfo acInfo = _lic.getCurrentAccountInfo();
		if (acInfo == null || !(acInfo.hasCustomerInfo() || acInfo.hasAccountInfo()))
		{
			switchDialog(getLogin());
			return;
		}

        btnRenew.setEnabled(false);
        _lic.chargeCid(sn, new UserLicense2.IOnLogin()
		{
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;

				btnRenew.setEnabled(true);

				showError(code, msg);
			}

			@Override
			public void onLogin(UserLicense2.AccountInfo info)
			{
                // Saving happens before the _destroyed check, so a successful charge is stored
                // even after disposeAll. The page closes only if it is still showing.
                _lic.saveAccount(info);

                if ( _destroyed )
                    return;

                btnRenew.setEnabled(true);

                if ( !_dlgRenewalCode.isShowing() )
                	return;

                hideCurrent();
			}
		});

	}

	/**
	 * Built once. It leads to the computer and phone payment pages, both of which come back here
	 * with their back buttons.
	 */
	public CustomDialog getPay()
	{
		if (_dlgPay != null)
			return _dlgPay;

		// create dialog
		_dlgPay = new CustomDialog(_ctx, R.layout.pay_main_dialog, false);
        _dlgPay.noDIM = true;

		ViewGroup dlgView = (ViewGroup)_dlgPay.getContentView();

		int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
		if (oemType != 0)
		{
			final View txt = dlgView.findViewById(R.id.textView);
			txt.setVisibility(View.GONE);
		}

		final Button btnPayPC = (Button)dlgView.findViewById(R.id.buttonPayPC);
		btnPayPC.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getPayPC());
			}
		});

		final Button btnPayPhone = (Button)dlgView.findViewById(R.id.buttonPayPhone);
		btnPayPhone.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getPayPhone());
			}
		});

		// set buttons event
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    hideCurrent();
			}
		});


		return _dlgPay;
	}

	public CustomDialog getPayPC()
	{
		if (_dlgPayPC != null)
			return _dlgPayPC;

		// create dialog
		_dlgPayPC = new CustomDialog(_ctx, R.layout.pay_pc, false);
        _dlgPayPC.noDIM = true;

		ViewGroup dlgView = (ViewGroup)_dlgPayPC.getContentView();

		int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
		if (oemType != 0)
		{
			final View txt = dlgView.findViewById(R.id.textView);
			txt.setVisibility(View.GONE);
		}

		// set buttons event
		final Button btn2 = (Button)dlgView.findViewById(R.id.buttonBack);
		btn2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switchDialog(getPay());
			}
		});


		return _dlgPayPC;
	}

    /**
     * Reuse runs _resetPayPhone each time, so the purchase images are disabled until a live
     * purchase qid is confirmed.
     */
    public CustomDialog getPayPhone()
	{
		if (_dlgPayPhone != null)
		{
			_resetPayPhone();
			return _dlgPayPhone;
		}

		// create dialog
		_dlgPayPhone = new CustomDialog(_ctx, R.layout.pay_phone, false);
        _dlgPayPhone.noDIM = true;

		ViewGroup dlgView = (ViewGroup)_dlgPayPhone.getContentView();

		int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
		if (oemType != 0)
		{
			final View txt = dlgView.findViewById(R.id.textView);
			txt.setVisibility(View.GONE);
		}

		// set buttons event
		final Button btnBack = (Button)dlgView.findViewById(R.id.buttonBack);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchDialog(getPay());
            }
        });

        _resetPayPhone();
		return _dlgPayPhone;
	}

	/**
	 * Disabling both images first keeps them inert until _allocatePurchaseQid enables them.
	 */
	private void _resetPayPhone()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgPayPhone.getContentView();
		final ImageView im1 = (ImageView)dlgView.findViewById(R.id.imageViewClickToPurchase);
		final ImageView im2 = (ImageView)dlgView.findViewById(R.id.imageViewScanToPurchase);
		im1.setEnabled(false);
		im2.setEnabled(false);
		_allocatePurchaseQid();
	}

	/**
	 * Mirrors the login allocation rules. If a qid is still held, the images are only re-enabled
	 * and the QR code drawn earlier stays in place.
	 */
	private void _allocatePurchaseQid()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgPayPhone.getContentView();
		final ImageView im2 = (ImageView)dlgView.findViewById(R.id.imageViewScanToPurchase);
		if (_qidForPurchase == null || _qidForPurchase.lifeTime() < 0)
		{
			// try dispose
			_qidForPurchase = null;
			im2.setImageDrawable(null);
		}

		if (_qidForPurchase != null)
		{
			final ImageView im1 = (ImageView)dlgView.findViewById(R.id.imageViewClickToPurchase);
			im1.setEnabled(true);
			im2.setEnabled(true);
		    return;
		}
		if (_qidForPurchaseCreating)
		    return;
		_qidForPurchaseCreating = true;
		_lic.allocatePurchaseQid(new UserLicense2.IOnQid()
	    {
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;
			    _qidForPurchaseCreating = false;

                Log.e("UserLicense2", "Allocate purchase qid failed: code=" + code + ", msg=" + msg);

                // not allow failure
                if ( _dlgPayPhone.isShowing() )
                	_allocatePurchaseQid();
			}

			@Override
			public void onQid(UserLicense2.Qid qid)
			{
                if ( _destroyed )
                    return;
			    _qidForPurchaseCreating = false;
				_qidForPurchase = qid;
				_afterPurchaseQidCreated();
			}
	    });
	}

	private void _afterPurchaseQidCreated()
	{
		final ViewGroup dlgView = (ViewGroup)_dlgPayPhone.getContentView();
		final ImageView im1 = (ImageView)dlgView.findViewById(R.id.imageViewClickToPurchase);
		im1.setEnabled(true);
		final ImageView im2 = (ImageView)dlgView.findViewById(R.id.imageViewScanToPurchase);
		im2.setEnabled(true);

        String url = _ctx.getResources().getString(R.string.purchase_web_page);
        url += "#purchase_qid=" + _qidForPurchase.getQid();

        UserLicense2.AccountInfo acInfo = _lic.getCurrentAccountInfo();
        if (acInfo != null)
        {
        	if (acInfo.account != null)
        		url += "&purchase_account=" + URLEncoder.encode(acInfo.account);
        	else if (acInfo.cid != null)
        		url += "&purchase_cid=" + URLEncoder.encode(acInfo.cid);
        }

        Bitmap bmp = makeQRCode(url, im2.getWidth(), im2.getHeight());
		im2.setImageBitmap(bmp);

		// A click on the first image opens the URL in a browser and shows a toast if that fails.
		// The QR image opens the same URL on a long press.
		im1.setFocusable(true);
        final String cUrl = url;
		im1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(cUrl);
					intent.setData(content_url);
					_ctx.startActivity(intent);
				} catch (Throwable e)
				{
					e.printStackTrace();

					Toast.makeText(_ctx, R.string.msg_cant_open_browser, Toast.LENGTH_LONG).show();
				}
			}
		});

        im2.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                try {
	                Intent intent = new Intent();
	                intent.setAction("android.intent.action.VIEW");
	                Uri content_url = Uri.parse(cUrl);
	                intent.setData(content_url);
	                _ctx.startActivity(intent);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return false;
            }
        });

		final UserLicense2.Qid qid = _qidForPurchase;
		_pollPurchaseQid(qid);
	}

	/**
	 * Same loop and stop rules as the login poll, tied to _qidForPurchase and the phone page. A
	 * completed purchase reloads the license info and closes the page only if it is still showing.
	 */
	private void _pollPurchaseQid(final UserLicense2.Qid qid)
	{
		if (qid.lifeTime() <= 0 || _qidForPurchase != qid || !_dlgPayPhone.isShowing())
			return;

		_lic.pollQid(qid.getQid(), new UserLicense2.IOnPoll()
		{
			@Override
			public void onError(String code, String msg)
			{
                if ( _destroyed )
                    return;

				if (code.equals("NOTFOUND"))
					return;

				// poll again
				_pollPurchaseQid(qid);
			}

			@Override
			public void onPoll(UserLicense2.PollInformation ol)
			{
                if ( _destroyed )
                    return;

				if (ol.type != 1668314482)
				    return;

				if (!ol.end)
				{
					_pollPurchaseQid(qid);
					return;
				}

				// Unlike login and signup, completion needs only status Integer.MAX_VALUE;
				// ol.state is not read.
				if (ol.status == Integer.MAX_VALUE)
				{
					_lic.updateCurrentLicenseInfo(new UserLicense2.IOnLogin() {

						@Override
						public void onError(String code, String msg) {
				            if ( _destroyed )
				                return;

							showError(code, msg);
						}

						@Override
						public void onLogin(UserLicense2.AccountInfo info) {
				            if ( _destroyed )
				                return;

				            if ( _dlgPayPhone.isShowing() )
				                hideCurrent();
						}
					});
				}
			}
		});
	}

    /**
     * Sets the text on the shared message dialog before switching to it, so the dialog appears
     * with the new text.
     */
    public void showMessage(int resId)
    {
		CustomDialog dlg = getMsgDialog();

    	final ViewGroup dlgView = (ViewGroup)dlg.getContentView();
    	TextView txt = (TextView)dlgView.findViewById(R.id.dialog_msg_text);
        txt.setText(resId);

        switchDialog(dlg);
    }

    public void showMessage(String str)
    {
		CustomDialog dlg = getMsgDialog();

    	final ViewGroup dlgView = (ViewGroup)dlg.getContentView();
    	TextView txt = (TextView)dlgView.findViewById(R.id.dialog_msg_text);
        txt.setText(str);

        switchDialog(dlg);
    }

	/**
	 * Chooses the message dialog by oem_type. Both variants are single instances whose back button
	 * only hides them.
	 */
	public CustomDialog getMsgDialog()
	{
	    int oemType = _ctx.getResources().getInteger(R.integer.oem_type);
        if (oemType != 0)
            return getMsgDialogOem();
        else
            return getMsgDialogOrg();
	}

    private CustomDialog getMsgDialogOrg()
	{
		if (_dlgMsgDlg != null)
			return _dlgMsgDlg;

		_dlgMsgDlg = new CustomDialog(_ctx, R.layout.msg_dialog, false);
        _dlgMsgDlg.noDIM = true;

		ViewGroup dlgView = (ViewGroup)_dlgMsgDlg.getContentView();


		// set cancel button
		final Button btn3 = (Button)dlgView.findViewById(R.id.buttonBack);
		btn3.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideCurrent();
			}
		});


		return _dlgMsgDlg;
	}

	private CustomDialog getMsgDialogOem()
	{
        if (_dlgMsgDlgOem != null)
            return _dlgMsgDlgOem;

        _dlgMsgDlgOem = new CustomDialog(_ctx, R.layout.oem_msg_dialog, false);
        _dlgMsgDlgOem.noDIM = true;

        ViewGroup dlgView = (ViewGroup)_dlgMsgDlgOem.getContentView();


        // set cancel button
        final Button btn3 = (Button)dlgView.findViewById(R.id.buttonBack);
        btn3.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideCurrent();
            }
        });


        return _dlgMsgDlgOem;
	}

	/**
	 * Implemented by the caller of setLocalChangeCallBack; it receives the new language code after
	 * the locale changes.
	 */
	public interface LocalChangeCallBack {
		void onChange(String lang);
	}
}
