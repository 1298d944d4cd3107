/*
 * Lets the user browse external storage from its root and choose one file, returning its path as
 * the "FilePath" extra with result code 1. Every directory change goes through updateAdapter,
 * which clears the selection, disables OK, writes the path into mPathTextView and rebuilds the
 * list; that text then serves as the current directory for refresh and the back button. Outside
 * the root the list gets a null first entry drawn as "..", and mParentPath records where it leads.
 * A receiver registered in onCreate and unregistered in onDestroy reloads the current directory
 * when storage is mounted or unmounted.
 */
package lib.com.hf.a11.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torvator.cloud.mobile.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import lib.com.hf.a11.utils.Utils;

public class FileChooserActivity extends Activity implements
		android.view.View.OnClickListener {

	/**
	 * Log tag
	 */
	private static final String TAG = "HF-A11 | FileChooserActivity";

	/**
	 * Read once when the class loads; browsing starts here, and the back button closes the screen
	 * from here.
	 */
	private static final String ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath();
	private ListView mFileListView;
	private Button mOkButton;
	private Button mBackButton;
	private TextView mPathTextView;
	private FileListAddpter mAddpter;
	private String mParentPath;
	private String mSelectedFilePath;
	private BroadcastReceiver mSDcardMountChanged;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_chooser);

		setupViews();
		updateAdapter(ROOT_PATH);
		// The filter admits only the two media actions, so any action other than unmounted means a
		// mount.
		mSDcardMountChanged = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
					Utils.toast(context, R.string.sdcard_unmount);
				} else {
					Utils.toast(context, R.string.sdcard_mount);
				}
				refresh();
			}

		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount broadcasts carry a file: data URI, so without this scheme the filter would
		// not match them.
		filter.addDataScheme("file");
		registerReceiver(mSDcardMountChanged, filter);
	}

	public void setupViews() {
		mPathTextView = (TextView) findViewById(R.id.textView1);
		mFileListView = (ListView) findViewById(R.id.listView1);
		mOkButton = (Button) findViewById(R.id.button1);
		mBackButton = (Button) findViewById(R.id.button2);

		mOkButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);

		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long id) {
				// A null item is the ".." row, which moves up to mParentPath.
				File file = (File) mFileListView.getAdapter().getItem(pos);
				if (file == null) {
					updateAdapter(mParentPath);
				} else if (file.isDirectory()) {
					updateAdapter(file.getPath());
				} else {
					// Only plain files can be selected; the adapter remembers the position so
					// getView checks its radio button, and the path waits for the OK button.
					mAddpter.selectItem(pos);
					mAddpter.notifyDataSetChanged();
					mSelectedFilePath = file.getPath();
					if (!mOkButton.isEnabled()) {
						mOkButton.setEnabled(true);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		if (view == mOkButton) {
			Intent intent = new Intent(this, ATCommandActivity.class);
			intent.putExtra("FilePath", mSelectedFilePath);
			// OK is enabled only after a file is picked, and updateAdapter disables it again on
			// every directory change, so a path is set here.
			setResult(1, intent);
			finish();
		} else if (view == mBackButton) {
			// An empty path text is treated like the root, so back closes the screen instead of
			// going up.
			if (mPathTextView.getText().toString().equals(ROOT_PATH)
					|| mPathTextView.getText().toString().equals("")) {
				finish();
			} else {
				updateAdapter(mParentPath);
			}
		}
	}

	private void updateAdapter(String path) {
		mSelectedFilePath = null;
		mPathTextView.setText(path);
		mOkButton.setEnabled(false);
		// check whether sdcard in the device is mounted.
		String state = Environment.getExternalStorageState();
		// Read-only storage is browsable too, since only listing and reading file details happen
		// here.
		if (state.equals(Environment.MEDIA_MOUNTED)
				|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			File file = new File(path);
			File[] files = file.listFiles();
			// listFiles returns null when the path is not a readable directory. The list is then
			// emptied, but the path text still shows the path, and back leads to its parent.
			if (files == null) {
				mParentPath = file.getParent();
				if (mAddpter != null) {
					mAddpter.clear();
					mAddpter.notifyDataSetChanged();
				}
			} else {
				// a null entry at the top stands for the parent directory
				if (!path.equals(ROOT_PATH)) {
					// Example: a subfolder holding 3 entries becomes a 4-item array with null at
					// index 0 and the entries shifted to 1..3. At the root mParentPath is left
					// unchanged, as back closes the screen there.
					File[] tempFiles = files;
					files = new File[tempFiles.length + 1];
					files[0] = null;
					System.arraycopy(tempFiles, 0, files, 1, tempFiles.length);
					mParentPath = file.getParentFile().getPath();
				}
				mAddpter = new FileListAddpter(this, files);
				mFileListView.setAdapter(mAddpter);
			}
		} else {
			// When storage is absent the previous list stays on screen, though the path text
			// already shows the new path and OK is disabled. Any exception from starting the
			// settings screen, such as no activity handling that action, is ignored.
			new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.sdcard_not_mount)
					.setPositiveButton(R.string.set_sd,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									try {
										startActivity(new Intent(
												"android.settings.MEMORY_CARD_SETTINGS"));
									} catch (Exception e) {
									}
								}
							}).setNegativeButton(R.string.cancel, null)
					.create().show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only one item is added, so onOptionsItemSelected refreshes for any selection.
		menu.add(R.string.refresh);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		refresh();
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mSDcardMountChanged);
	}

	/**
	 * Reloads whatever directory the path text shows, even after a failed listing, because
	 * updateAdapter writes the path before checking it.
	 */
	private void refresh() {
		updateAdapter(mPathTextView.getText().toString());
	}

	/**
	 * Shows a fixed File array; mPosition holds the selected row, with -1 meaning none.
	 */
	protected class FileListAddpter extends BaseAdapter {

		private File[] mFiles;
		private LayoutInflater mInflater;
		private Context mContext;
		private int mPosition;
		private DecimalFormat mDecimalFormat;
		private SimpleDateFormat mFormat;

		private FileListAddpter(Context context, File[] files) {
			mContext = context;
			mFiles = files;
			mInflater = LayoutInflater.from(mContext);
			mPosition = -1;
			mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			mDecimalFormat = new DecimalFormat("#.00");
		}

		@Override
		public int getCount() {
			// mFiles is null after clear(), which empties the list without replacing the adapter.
			return mFiles == null ? 0 : mFiles.length;
		}

		@Override
		public Object getItem(int pos) {
			return mFiles[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder viewHolder;
			if (view == null) {
				view = mInflater.inflate(R.layout.file_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.initView(view);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			// The null entry is the parent row: directory icon, "..", and no radio button or
			// details.
			if (mFiles[pos] == null) {
				viewHolder.mFileIconImageView
						.setImageResource(R.drawable.directory_icon);
				viewHolder.mFilePathTextView.setText("..");
				viewHolder.mChooseRadioButton.setVisibility(View.INVISIBLE);
				viewHolder.mExtraInfoTextView.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.mFileIconImageView
						.setImageResource(mFiles[pos].isDirectory() ? R.drawable.directory_icon
								: R.drawable.file_icon);
				viewHolder.mFilePathTextView.setText(mFiles[pos].getName());
				viewHolder.mExtraInfoTextView.setText(mFormat.format(new Date(
						mFiles[pos].lastModified()))
						+ "  " + getFileSizeText(mFiles[pos]));
				viewHolder.mExtraInfoTextView.setVisibility(View.VISIBLE);
				viewHolder.mChooseRadioButton
						.setVisibility(mFiles[pos].isDirectory() ? View.INVISIBLE
								: View.VISIBLE);
			}
			// Set on every bind so a recycled row never keeps another row's check mark.
			viewHolder.mChooseRadioButton.setChecked(mPosition == pos);

			return view;
		}

		public void selectItem(int pos) {
			Log.d(TAG, "select position:" + pos);
			mPosition = pos;
		}

		/**
		 * Picks the largest unit that fits and formats with two decimals, e.g. 512 gives
		 * "512Bytes" and 1536 gives 1.5, shown as "1.50K". Directories, and files of 1024^4 bytes
		 * or more, get an empty string.
		 */
		private String getFileSizeText(File file) {
			String result = "";
			final long size = file.length();
			if (file.isDirectory()) {
				// do nothing.
			} else if (size < 1024) {
				result = size + "Bytes";
			} else if (size < 1024 * 1024) {
				result = mDecimalFormat.format((float) size / 1024) + "K";
			} else if (size < 1024 * 1024 * 1024) {
				result = mDecimalFormat.format((float) size / (1024 * 1024))
						+ "M";
			} else if (size < 1024L * 1024 * 1024 * 1024) {
				result = mDecimalFormat.format((float) size
						/ (1024 * 1024 * 1024))
						+ "G";
			}

			return result;
		}

		/**
		 * Caches the row's four child views on its tag so the lookups run once per inflated row.
		 */
		public class ViewHolder {
			ImageView mFileIconImageView;
			LinearLayout mParentLinearLayout;
			TextView mFilePathTextView;
			TextView mExtraInfoTextView;
			public RadioButton mChooseRadioButton;

			void initView(View linearLayout) {
				mParentLinearLayout = (LinearLayout) linearLayout;
				initSubViews();
			}

			private void initSubViews() {
				mFileIconImageView = (ImageView) mParentLinearLayout
						.findViewById(R.id.imageView1);
				mFilePathTextView = (TextView) mParentLinearLayout
						.findViewById(R.id.textView1);
				mExtraInfoTextView = (TextView) mParentLinearLayout
						.findViewById(R.id.textView2);
				mChooseRadioButton = (RadioButton) mParentLinearLayout
						.findViewById(R.id.radioButton1);
			}
		}

		public void clear() {
			mFiles = null;

		}
	}

}
