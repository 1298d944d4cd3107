/*
 * Shows an about screen: the app's version name, two dashed rule lines stretched to nearly the
 * screen width, and a grid of command names taken from one space-separated string resource.
 * onCreate reads the display width before calling setupViews because both the rule lines and the
 * grid cell widths are derived from it.
 */
package lib.com.hf.a11.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvator.cloud.mobile.R;

public class AboutActivity extends Activity {

	private TextView mVersionTextView;
	private DisplayMetrics mDisplayMetrics;
	private int mDisplayWidth;
	private TextView mTopLineTextView;
	private TextView mBottomLineTextView;
	private LinearLayout mCommandListLinearLayout;

	/**
	 * Number of command cells in each grid row; also the divisor for each cell's width.
	 */
	private static int COUNT_PER_ROW = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		mDisplayWidth = mDisplayMetrics.widthPixels;

		setupViews();
	}

	private void setupViews() {
		mVersionTextView = (TextView) findViewById(R.id.textView1);
		mTopLineTextView = (TextView) findViewById(R.id.textView2);
		mBottomLineTextView = (TextView) findViewById(R.id.textView4);
		mCommandListLinearLayout = (LinearLayout) findViewById(R.id.linearLayout1);

		PackageManager pm = getPackageManager();
		try {
			// If the lookup throws, "unknown" is shown.
			PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			mVersionTextView.setText(info.versionName);
		} catch (Exception e) {
			e.printStackTrace();
			mVersionTextView.setText(R.string.unknown);
		}

		setLineText(mTopLineTextView);
		setLineText(mBottomLineTextView);

		// Splitting on a single space means two spaces in a row yield an empty item, which shows
		// as a blank cell.
		String[] items = getString(R.string.cmd_list_items).split(" ");
		// pad the item list so every row is full
		final int remainder = items.length % COUNT_PER_ROW;
		// Example: 10 items give remainder 2, so the array grows to 12 with two empty strings at
		// the end; a count that is already a multiple of 4 is left as is.
		if (remainder != 0) {
			String[] tempItems = items;
			items = new String[tempItems.length + (COUNT_PER_ROW - remainder)];
			System.arraycopy(tempItems, 0, items, 0, tempItems.length);
			for (int i = tempItems.length; i < items.length; i++) {
				items[i] = "";
			}
		}

		int width = 0;
		for (int i = 0; i < items.length; i++) {
			if (items[i] != null && width < items[i].length()) {
				width = items[i].length();
			}
		}
		width = width + 1;

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout horizontalLayout = null;
		// Each cell gets the screen width less 60 pixels, divided by the row count, e.g. (720 -
		// 60) / 4 = 165 pixels; setLineText uses the same 60-pixel margin.
		LinearLayout.LayoutParams horizontalLayoutParam = new LinearLayout.LayoutParams(
				(mDisplayWidth - 60) / COUNT_PER_ROW,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams verticalLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		verticalLayoutParam.gravity = Gravity.CENTER;
		for (int i = 0; i < items.length; i++) {
			// A new row starts at every index divisible by COUNT_PER_ROW, and index 0 starts the
			// first one, so horizontalLayout is set before the first addView below.
			if (i % COUNT_PER_ROW == 0) {
				horizontalLayout = new LinearLayout(this);
				horizontalLayout.setLayoutParams(verticalLayoutParam);
				mCommandListLinearLayout.addView(horizontalLayout);
			}

			TextView item = (TextView) inflater
					.inflate(R.layout.cmd_item, null);
			item.setLayoutParams(horizontalLayoutParam);
			item.setText(items[i]);
			horizontalLayout.addView(item);
		}
	}

	/**
	 * Grows the text one dash at a time until its measured width reaches the display width minus
	 * 60 pixels. measure(0, 0) passes unspecified size specs, so after each append the view
	 * reports its natural text width and the loop can stop.
	 */
	private void setLineText(TextView tv) {
		while (tv.getMeasuredWidth() < mDisplayWidth - 60) {
			tv.append("-");
			tv.measure(0, 0);
		}
	}

}
