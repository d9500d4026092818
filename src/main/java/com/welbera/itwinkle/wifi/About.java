package com.welbera.itwinkle.wifi;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: shows the app's version and opens the introduction guide.
 */
public class About extends BaseActivity implements View.OnClickListener {
	private View mBack;
	private View mIntroduction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		mBack = findViewById(R.id.back);
		mIntroduction = findViewById(R.id.introduction);
		mBack.setOnClickListener(this);
		mIntroduction.setOnClickListener(this);

		TextView version = (TextView) findViewById(R.id.version);
		try {
			version.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package is always installed; the text stays empty otherwise.
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBack) {
			finish();
		} else if (v == mIntroduction) {
			enterAct(Introduction.class);
		}
	}
}
