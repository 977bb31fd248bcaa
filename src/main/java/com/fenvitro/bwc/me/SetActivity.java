/*
 * Settings screen whose quit label logs the user out: it removes the saved "user_info" preference,
 * starts StartActivity and then closes every activity AppManager tracks.
 */
package com.fenvitro.bwc.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.login.StartActivity;
import com.fenvitro.bwc.main.App;
import com.fenvitro.bwc.main.AppManager;
import com.fenvitro.bwc.main.BaseActivity;

public class SetActivity extends BaseActivity {

	private TextView quitText;

	private void initView() {
		quitText = (TextView) findViewById(R.id.text_quit);
		quitText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				App.preferences.edit().remove("user_info").apply();
				Intent intent = new Intent(context, StartActivity.class);
				startActivity(intent);
				// The preference removal and the start request both come before the mass close, so
				// the session is already gone from preferences when the screens close.
				AppManager.getInstance().closeAllActivity();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set);
		initView();
	}
}
