/*
 * A login dialog with account and password fields and a confirm button. setAccount and setPassword
 * fill in the fields only if called before the first show, since onCreate copies them into the
 * views then. Confirm dismisses the dialog, trims both fields, stores them back into mStrAccount
 * and mStrPassword, and passes them to the registered listener with ok set to true. The focus
 * listeners have empty bodies and do nothing.
 */
package com.brarovex.dcasst2.common;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brarovex.dcasst2.R;

public class LoginDialog extends AlertDialog {
	boolean debug = true;
	static final String TAG = "LoginDialog";
	Context mContext;
	String mStrAccount = "";
	String mStrPassword = "";
	EditText mEditAccount;
	EditText mEditPassWord;
	Button mBtnConfirm;

	public LoginDialog(Context context) {
		super(context);
		mContext = context;
	}

	public LoginDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login_dialog);
		findView();
	}

	private void findView() {
		mEditAccount = (EditText) findViewById(R.id.edit_account);
		mEditPassWord = (EditText) findViewById(R.id.edit_password);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnConfirm.setOnClickListener(onButtonClick);
		// Prefill happens only here, so values set after the dialog is created do not reach the
		// fields.
		mEditAccount.setText(mStrAccount);
		mEditPassWord.setText(mStrPassword);
		mEditAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		mEditPassWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}

	private View.OnClickListener onButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dismissing first is harmless, because the EditTexts keep their text after the dialog
			// closes.
			dismiss();
			mStrAccount = mEditAccount.getText().toString().trim();
			mStrPassword = mEditPassWord.getText().toString().trim();
			if (mLoginButtonListener != null) {
				// Both values are trimmed, so passwords with leading or trailing spaces are passed
				// on without them; ok is always true here.
				mLoginButtonListener.onClick(true, mStrAccount, mStrPassword);
			}

		}
	};

	// callback interface method for button click
	public interface loginButtonListener {
		void onClick(boolean ok, String account, String password);
	}

	// listener object
	private loginButtonListener mLoginButtonListener = null;

	// listener registration method
	public void setOnButtonClickListener(loginButtonListener aLoginButtonListener) {
		// One listener at a time; registering again replaces the previous one, and passing null
		// stops callbacks.
		mLoginButtonListener = aLoginButtonListener;
	}

	public void setAccount(String aAccount) {
		mStrAccount = aAccount;
	}

	public void setPassword(String aPassword) {
		mStrPassword = aPassword;
	}

}
