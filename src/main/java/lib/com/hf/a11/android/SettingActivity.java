/*
 * Shows the saved UDP port and discovery word; on save it checks both, then stores them and closes
 * the screen.
 */
package lib.com.hf.a11.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torvator.cloud.mobile.R;

import lib.com.hf.a11.utils.Utils;

/**
 * Edits and saves the UDP port of the modules and the discovery word that finds them.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	private EditText mPortEditText;
	private EditText mWordEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		mPortEditText = (EditText) findViewById(R.id.editTextPort);
		mWordEditText = (EditText) findViewById(R.id.editTextWord);
		mPortEditText.setText(String.valueOf(Utils.getUdpPort(this)));
		mWordEditText.setText(Utils.getCMDScanModules(this));
		findViewById(R.id.buttonSave).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int port;
		try {
			port = Integer.parseInt(mPortEditText.getText().toString().trim());
		} catch (NumberFormatException e) {
			// A non-number becomes 0, so the range check below rejects it along with the other bad
			// ports.
			port = 0;
		}
		String word = mWordEditText.getText().toString().trim();
		// Ports outside 1 to 65535 and a blank word are refused with a toast and nothing is saved;
		// "70000" or "abc" keeps the screen open.
		if (port < 1 || port > 65535 || word.length() == 0) {
			Utils.toast(this, R.string.invalid_setting);
			return;
		}
		Utils.saveSettings(this, port, word);
		Utils.toast(this, R.string.saved);
		finish();
	}
}
