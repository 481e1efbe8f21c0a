package com.ixvatro.efa.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;

/**
 * Asks for the user name and password of a journey-planner server that needs basic HTTP
 * authentication, and keeps them for that server and for the requests that follow.
 */
public class EfaSignInDialog extends Dialog {

	public EfaSignInDialog(Context context, final String efaAlias) {
		super(context);
		setTitle(R.string.login);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(10, 10, 10, 10);

		final EditText username = new EditText(context);
		username.setHint(R.string.username);
		username.setInputType(InputType.TYPE_CLASS_TEXT);
		layout.addView(username);

		final EditText password = new EditText(context);
		password.setHint(R.string.password);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(password);

		Button button = new Button(context);
		button.setText(R.string.login);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.EfaConfig efa = AppConfig.getInstance().EfaConfigs.get(efaAlias);
				efa.username = username.getText().toString();
				efa.password = password.getText().toString();
				GlobalDataManager.getInstance().saveGlobalValue("BasicHTTPAuthenticationUsername", efa.username);
				GlobalDataManager.getInstance().saveGlobalValue("BasicHTTPAuthenticationPassword", efa.password);
				dismiss();
			}
		});
		layout.addView(button);

		setContentView(layout);
	}
}
