/*
 * Finds modules on the local network by UDP broadcast and lists them, remembering the last result
 * between runs. setupViews first fills the list from SharedPreferences. Releasing the refresh
 * image sends a scan command; the UdpBroadcast onReceived callback decodes and de-duplicates the
 * replies, saves them and signals mHandler, which rebuilds the adapter, hides the spinner and
 * toasts the count. The broadcast is opened in onStart and closed in onStop, and tapping a module
 * passes its IP as the "ip" extra to ATCommandActivity.
 */
package lib.com.hf.a11.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torvator.cloud.mobile.R;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import lib.com.hf.a11.model.Module;
import lib.com.hf.a11.net.UdpBroadcast;
import lib.com.hf.a11.utils.Utils;

public class DeviceListActivity extends Activity {
	private static final String TAG = "HF-A11 | DeviceList";
	private UdpBroadcast udpBroadcast;
	private ListView mIPsListView;
	private List<Module> mModules;
	private ListAdapter mAdapter;
	private ImageView mRefreshImageView;
	private Handler mHandler;
	private long lastTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be requested before setContentView; it enables the title bar spinner that is shown
		// when a scan starts and hidden when results arrive.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.device_list);

		// Created on the main thread in onCreate, so messages sent from onReceived are handled on
		// that thread, where views and toasts may be touched. The message content is ignored.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				mAdapter = new ArrayAdapter<Module>(DeviceListActivity.this,
						R.layout.simple_list_item, mModules);
				mIPsListView.setAdapter(mAdapter);
				setProgressBarIndeterminateVisibility(false);
				int deviceCount = mAdapter.getCount();
				String prompt;
				if (deviceCount == 0) {
					prompt = getString(R.string.device_not_found);
				} else {
					prompt = String.format(
							getString(R.string.device_found),
							deviceCount+"");
				}
				Utils.toast(getApplicationContext(), prompt);
			}
		};

		udpBroadcast = new UdpBroadcast() {

			@Override
			public void onReceived(List<DatagramPacket> packets) {
				// The saved list is replaced even when no module answered, so an empty scan clears
				// the cache.
				mModules = decodePackets(packets);
				saveDevices(mModules);
				mHandler.sendEmptyMessage(0);
			}

		};

		setupViews();
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "onStart");
		super.onStart();
		udpBroadcast.open();
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "onStop");
		super.onStop();
		udpBroadcast.close();
	}

	private void setupViews() {

		mRefreshImageView = (ImageView) findViewById(R.id.imageView1);
		mIPsListView = (ListView) findViewById(R.id.listView1);

		mRefreshImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mRefreshImageView.setImageResource(R.drawable.refresh_2);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mRefreshImageView.setImageResource(R.drawable.refresh_1);

					// throttle scans to at most one every 5 seconds
					if (System.currentTimeMillis() - lastTime > 5000) {
						// lastTime starts at 0, so the first release after launch always sends a
						// scan.
						setProgressBarIndeterminateVisibility(true);
						udpBroadcast.send(Utils.getCMDScanModules(DeviceListActivity.this));
						lastTime = System.currentTimeMillis();
					}
				}
				// Consuming ACTION_DOWN is what lets this view receive the later ACTION_UP, where
				// the scan is sent.
				return true;
			}
		});
		mIPsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The broadcast is closed before leaving; onStart opens it again when this screen
				// returns.
				udpBroadcast.close();
				final String ip = ((Module) mAdapter.getItem(position)).getIp();
				Log.d(TAG, "ip:" + ip);
				final Intent intent = new Intent(DeviceListActivity.this,
						ATCommandActivity.class);
				intent.putExtra("ip", ip);
				startActivity(intent);
			}
		});
		
		mModules = loadDevices();
		mAdapter = new ArrayAdapter<Module>(this, R.layout.simple_list_item,
				mModules);
		mIPsListView.setAdapter(mAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.item1) {
			startActivity(new Intent(this, SettingActivity.class));
		} else if (item.getItemId() == R.id.item2) {
			startActivity(new Intent(this, AboutActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Drops the echo of the scan command, keeps each exact payload once and skips payloads that
	 * Utils cannot decode. Ids count from 1 over accepted modules only, e.g. replies A, echo, A, B
	 * give A id 1 and B id 2 if both decode.
	 */
	private List<Module> decodePackets(List<DatagramPacket> packets) {
		Module module;
		int i = 1;
		List<String> result = new ArrayList<String>();
		List<Module> modules = new ArrayList<Module>();
		for (DatagramPacket packet : packets) {
			String data = new String(packet.getData(), 0, packet.getLength());
			Log.d(TAG, i + ": " + data);
			// skip the echo of our own scan command
			if (data.equals(Utils.getCMDScanModules(this))) {
				continue;
			}
			boolean isExist = false;
			for (String str : result) {
				if (str.equals(data)) {
					isExist = true;
					break;
				}
			}
			if (!isExist) {
				result.add(data);
				module = Utils.decodeBroadcast2Module(data);
				if (module != null) {
					module.setId(i++);
					modules.add(module);
				}
			}
		}
		return modules;
	}
	
	/**
	 * Stores each module under keys suffixed with its index from 0, plus module_count; an empty
	 * list clears the whole file. Keys beyond module_count left by a larger earlier save stay
	 * stored, but loadDevices never reads them.
	 */
	private void saveDevices(List<Module> modules) {
		SharedPreferences sp = getSharedPreferences("module_list", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (modules.size() > 0) {
			int i = 0;
			for (Module module : modules) {
				editor.putInt("id_" + i, module.getId());
				editor.putString("ip_" + i, module.getIp());
				editor.putString("mac_" + i, module.getMac());
				editor.putString("moduleid_" + i, module.getModuleID());
				i++;
			}
			editor.putInt("module_count", modules.size());
			editor.commit();
		} else {
			editor.clear().commit();
		}
	}
	
	/**
	 * Rebuilds modules in saved order; without module_count the loop does not run and the list is
	 * empty. Missing keys fall back to id -1 and null strings.
	 */
	private List<Module> loadDevices() {
		List<Module> modules = new ArrayList<Module>();
		SharedPreferences sp = getSharedPreferences("module_list", Context.MODE_PRIVATE);
		int count = sp.getInt("module_count", 0);
		for (int i = 0; i < count; i++) {
			Module module = new Module();
			module.setId(sp.getInt("id_" + i, -1));
			module.setIp(sp.getString("ip_" + i, null));
			module.setMac(sp.getString("mac_" + i, null));
			module.setModuleID(sp.getString("moduleid_" + i, null));
			modules.add(module);
		}
		return modules;
	}
}
