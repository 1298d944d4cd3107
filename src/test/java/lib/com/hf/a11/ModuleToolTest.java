package lib.com.hf.a11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvator.cloud.mobile.R;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;

import lib.com.hf.a11.android.ATCommandActivity;
import lib.com.hf.a11.android.AboutActivity;
import lib.com.hf.a11.android.DeviceListActivity;
import lib.com.hf.a11.android.FileChooserActivity;
import lib.com.hf.a11.android.SettingActivity;
import lib.com.hf.a11.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The module tool's screens against the module stand-in. */
public class ModuleToolTest extends ModuleTestBase {

	@Test
	public void deviceListFindsModulesKeepsThemAndOpensTheConsole() throws Exception {
		// A new device list starts empty; the search is started by a touch on the image's frame
		// rather than by a click.
		DeviceListActivity activity = Robolectric.setupActivity(DeviceListActivity.class);
		final ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(0, list.getAdapter().getCount());

		// Touch the middle of the image, where the word lies over it.
		ImageView refresh = (ImageView) activity.findViewById(R.id.imageView1);
		ViewGroup frame = (ViewGroup) refresh.getParent();
		float x = frame.getWidth() / 2f, y = frame.getHeight() / 2f;
		// The image shows refresh_2 while the touch is held and refresh_1 after release, and the
		// release starts the search.
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		assertEquals(R.drawable.refresh_2, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		assertEquals(R.drawable.refresh_1, shadowOf(refresh.getDrawable()).getCreatedFromResId());
		// One module answers; the list shows it in Module.toString form and a toast gives the
		// count.
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("1. 127.0.0.1  ACCF23000001  HF-A11", list.getAdapter().getItem(0).toString());
		assertEquals("1 module(s) found", ShadowToast.getTextOfLatestToast());

		// A second DeviceListActivity shows the module at once, without a new search, so the found
		// list outlives the activity that filled it.
		DeviceListActivity again = Robolectric.setupActivity(DeviceListActivity.class);
		ListView kept = (ListView) again.findViewById(R.id.listView1);
		assertEquals("1. 127.0.0.1  ACCF23000001  HF-A11", kept.getAdapter().getItem(0).toString());
		// Tapping the row must open ATCommandActivity with the module's IP as "ip".
		kept.performItemClick(null, 0, 0);
		Intent started = shadowOf(again).getNextStartedActivity();
		assertEquals(ATCommandActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("127.0.0.1", started.getStringExtra("ip"));

		// Menu item1 opens the settings screen and item2 the about screen.
		shadowOf(again).clickMenuItem(R.id.item1);
		assertEquals(SettingActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		shadowOf(again).clickMenuItem(R.id.item2);
		assertEquals(AboutActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsReachUtilsAndABadPortIsRefused() {
		SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
		EditText port = (EditText) activity.findViewById(R.id.editTextPort);
		EditText word = (EditText) activity.findViewById(R.id.editTextWord);
		// The port field starts at the default, 48899.
		assertEquals("48899", port.getText().toString());

		// 70000 is above 65535, the largest UDP port, so the save is refused: the stored port
		// stays 48899 and the screen stays open.
		port.setText("70000");
		activity.findViewById(R.id.buttonSave).performClick();
		assertEquals(48899, Utils.getUdpPort(activity));
		assertFalse(activity.isFinishing());

		// A valid port and a new discovery word are stored; Utils reads them back because its
		// Context getters reload the preferences. The screen then closes.
		port.setText("50000");
		word.setText("FIND-ME");
		activity.findViewById(R.id.buttonSave).performClick();
		assertEquals(50000, Utils.getUdpPort(activity));
		assertEquals("FIND-ME", Utils.getCMDScanModules(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShowsTheVersionAndTheCommandGrid() {
		AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
		// The version text has to read 1.0.
		assertEquals("1.0", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
		LinearLayout grid = (LinearLayout) activity.findViewById(R.id.linearLayout1);
		// The grid has three rows; the last one has four cells, the fourth of them empty.
		assertEquals(3, grid.getChildCount());
		LinearLayout lastRow = (LinearLayout) grid.getChildAt(2);
		assertEquals(4, lastRow.getChildCount());
		assertEquals("Q", ((TextView) lastRow.getChildAt(0)).getText().toString());
		assertEquals("", ((TextView) lastRow.getChildAt(3)).getText().toString());
	}

	/**
	 * Controller of the console opened most recently, kept so each test can run its lifecycle down
	 * to destroy.
	 */
	private ActivityController<ATCommandActivity> console;

	private ATCommandActivity openConsole() throws Exception {
		console = Robolectric.buildActivity(ATCommandActivity.class,
				new Intent().putExtra("ip", "127.0.0.1")).setup();
		final ATCommandActivity activity = console.get();
		// The status text turns to "Command mode" only once command mode has been entered, so
		// tests start from there.
		await(() -> text(activity, R.id.textView2).equals("Command mode"));
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Fills the input field and presses button4, the send button.
	 */
	private static void type(Activity activity, String command) {
		((EditText) activity.findViewById(R.id.editText1)).setText(command);
		activity.findViewById(R.id.button4).performClick();
	}

	@Test
	public void consoleSendsCommandsAndReentersCommandModeAfterWifiReturns() throws Exception {
		final ATCommandActivity activity = openConsole();
		// AT+WMODE with no value asks for the current mode. The module replies "+ok=AP", and the
		// log starts with the command in Utils.gernerateEchoText's "> " form.
		type(activity, "AT+WMODE");
		await(() -> text(activity, R.id.editText2).contains("+ok=AP"));
		assertTrue(text(activity, R.id.editText2).startsWith("> AT+WMODE\n"));

		// Context menu item 0 clears the log.
		activity.onContextItemSelected(new RoboMenuItem(0));
		assertEquals("", text(activity, R.id.editText2));

		// Disconnect and then connect: the status must show the Wi-Fi loss first and then command
		// mode again.
		activity.sendBroadcast(wifiState(NetworkInfo.State.DISCONNECTED));
		await(() -> text(activity, R.id.textView2).equals("Wi-Fi disconnected"));
		activity.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED));
		await(() -> text(activity, R.id.textView2).equals("Command mode"));

		// A NETP that cannot be read makes leaving fail; commands still go out after it.
		type(activity, "AT+NETP=TCP,Server");
		// Waits until the module holds the two-part value before button3 is pressed to leave
		// command mode.
		await(() -> "TCP,Server".equals(module.setting("NETP")));
		activity.findViewById(R.id.button3).performClick();
		// The send button becoming enabled again marks the end of the failed exit.
		await(() -> activity.findViewById(R.id.button4).isEnabled());
		type(activity, "AT+WMODE");
		await(() -> text(activity, R.id.editText2).endsWith("+ok=AP\r\n\r\n"));
		console.pause().stop().destroy();
	}

	/**
	 * Same NETWORK_STATE_CHANGED_ACTION broadcast as in MainActivityTest, keyed here by
	 * WifiManager.EXTRA_NETWORK_INFO.
	 */
	private static Intent wifiState(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
	}

	@Test
	public void transparentModeSendsDataAndShowsItComingBack() throws Exception {
		final ATCommandActivity activity = openConsole();
		// button3 leaves command mode for transparent mode.
		activity.findViewById(R.id.button3).performClick();
		await(() -> text(activity, R.id.textView2).equals("Transparent mode"));

		// In transparent mode typed text goes out as plain data. The module echoes it, so the log
		// shows a "Send:" line and then a "Recv:" line.
		type(activity, "hello module");
		await(() -> text(activity, R.id.editText2).contains("Recv: hello module"));
		assertTrue(text(activity, R.id.editText2).startsWith("Send: hello module\n"));

		// Wi-Fi coming back re-enters command mode and closes the open link.
		Socket link = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mTTransmission"), "mSocket");
		// The socket is read by reflection before the Wi-Fi cycle, so the isClosed check at the
		// end applies to the link that was open then. The field names must match the activity's.
		activity.sendBroadcast(wifiState(NetworkInfo.State.DISCONNECTED));
		activity.sendBroadcast(wifiState(NetworkInfo.State.CONNECTED));
		await(() -> text(activity, R.id.textView2).equals("Command mode"));
		assertTrue(link.isClosed());
		// Transparent mode can be entered again after the reconnect.
		activity.findViewById(R.id.button3).performClick();
		await(() -> text(activity, R.id.textView2).equals("Transparent mode"));

		// button2 goes back from transparent mode to command mode.
		activity.findViewById(R.id.button2).performClick();
		await(() -> text(activity, R.id.textView2).equals("Command mode"));
		console.pause().stop().destroy();
	}

	@Test
	public void resetAndReloadRunAfterTheirDialogs() throws Exception {
		ATCommandActivity activity = openConsole();
		// button7 asks for confirmation before the restart; only the positive button sends it, and
		// the toast reports the reboot.
		activity.findViewById(R.id.button7).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Restart the module?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "The module is rebooting".equals(ShadowToast.getTextOfLatestToast()));
		console.pause().stop().destroy();

		activity = openConsole();
		// WMODE is set to STA first, so that the factory reload on button6 can be seen to bring it
		// back to AP.
		type(activity, "AT+WMODE=STA");
		await(() -> "STA".equals(module.setting("WMODE")));
		activity.findViewById(R.id.button6).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "Factory settings restored, the module is rebooting".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("AP", module.setting("WMODE"));
		console.pause().stop().destroy();
	}

	@Test
	public void aFilePickedInTheChooserIsSentLineByLine() throws Exception {
		// External storage is marked mounted so the file can be written there and listed by the
		// chooser.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), "setup.txt");
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		// Two commands with an empty line between them; both must reach the module.
		writer.write("AT+WSSSID=Office\n\nAT+WMODE=STA\n");
		writer.close();

		ATCommandActivity activity = openConsole();
		activity.findViewById(R.id.button5).performClick();
		// button5 starts the chooser for a result. The same intent builds the chooser, and its
		// result is passed back to the console by hand with receiveResult.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request).setup().get();
		ListView files = (ListView) chooser.findViewById(R.id.listView1);
		// The chooser's adapter holds File objects; the loop clicks the entry equal to the written
		// file.
		for (int i = 0; i < files.getAdapter().getCount(); i++) {
			if (file.equals(files.getAdapter().getItem(i))) {
				files.performItemClick(null, i, i);
			}
		}
		// button1 confirms the choice and sets the chooser's result.
		chooser.findViewById(R.id.button1).performClick();
		shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

		// The toast comes after the file has been sent, and by then both settings must be stored
		// on the module.
		await(() -> "The file was sent".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Office", module.setting("WSSSID"));
		assertEquals("STA", module.setting("WMODE"));
		console.pause().stop().destroy();
	}
}
