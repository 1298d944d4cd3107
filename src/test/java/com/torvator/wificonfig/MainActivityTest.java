/*
 * Drives MainActivity under Robolectric. Before each start, the test sets up the permission,
 * location and Wi-Fi shadows, and ModuleTestBase's ModuleStandIn answers discovery from 127.0.0.1.
 * Each test builds a scene through the helpers, sends the system broadcast the activity reacts to,
 * then polls with await until the background work shows in the Wi-Fi shadow, the list adapter or a
 * toast. Within one test the shadows keep their state across several starts, so a later start sees
 * permissions granted and networks configured earlier in that test.
 */
package com.torvator.wificonfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.torvator.cloud.mobile.R;
import com.torvator.wificonfig.util.WifiUtils;
import com.torvator.wificonfig.widget.load.Loading;

import java.net.DatagramPacket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lib.com.hf.a11.ModuleTestBase;
import lib.com.hf.a11.model.Module;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** MainActivity against the Wi-Fi manager's shadow and the module stand-in. */
public class MainActivityTest extends ModuleTestBase {

  /**
   * Both location permissions, in the order the activity is expected to request them; the first
   * test compares the requested array with this list element by element.
   */
  private static final String[] LOCATION = {
      Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * The Wi-Fi manager of the shared test application; its shadow below is where the tests inject
   * the current connection and scan results, and where they read back the network the activity
   * enabled.
   */
  private final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
  private final ShadowWifiManager wifi = shadowOf(wifiManager);

  /** Starts MainActivity and lets its deferred permission check run. */
  private MainActivity start(boolean granted, boolean locationOn) {
    // Permissions have to be granted before setupActivity, because the activity checks them while
    // it starts; with granted false nothing is granted and the request path runs instead.
    if (granted) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }
    // Location services are switched before the start as well; when they are off, the activity is
    // expected to show a dialog leading to the location settings.
    shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
        .setLocationEnabled(locationOn);
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    // idleFor moves the main looper's clock forward by 100 ms, so work that onCreate posted with a
    // delay runs too; a plain idle would run only tasks that are already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return activity;
  }

  private void connectedTo(String ssid, String bssid) {
    // Fakes the network the phone is on, so the activity can tell which scan entry is the current
    // connection.
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    shadowOf(info).setBSSID(bssid);
    wifi.setConnectionInfo(info);
  }

  private static ScanResult scanResult(String ssid, String bssid, int level) {
    // Every entry uses the same WPA2 capability string and 2412 MHz (channel 1); only SSID, BSSID
    // and level vary between tests.
    return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP]", level, 2412);
  }

  /**
   * Presses OK on the latest dialog and then runs the looper, so the click's follow-up, such as
   * starting a settings screen, has happened before the caller checks it.
   */
  private static void clickPositive() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void permissionGrantedScansDeniedShowsHelpLocationOffPrompts() {
    // Denied path: the activity must have requested exactly the two location permissions.
    MainActivity denied = start(false, true);
    assertEquals(Arrays.asList(LOCATION), Arrays.asList(shadowOf(denied).getLastRequestedPermission().requestedPermissions));
    // Replies with request code 0x1001 as if the user refused both permissions.
    denied.onRequestPermissionsResult(0x1001, LOCATION,
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    // Drops any activity start already queued, so the next read sees only what the help dialog's
    // button starts.
    shadowOf(denied).getNextStartedActivity();
    clickPositive();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(denied).getNextStartedActivity().getAction());

    // Permission granted but location off: the dialog shown at start must lead to the location
    // source settings.
    MainActivity locationOff = start(true, false);
    clickPositive();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(locationOff).getNextStartedActivity().getAction());

    // With Wi-Fi off before the start, the activity is expected to switch it on and show its
    // running Loading animation.
    wifiManager.setWifiEnabled(false);
    MainActivity granted = start(true, true);
    assertTrue(wifiManager.isWifiEnabled());
    assertTrue(((Loading) granted.findViewById(R.id.animProgress)).isRunning());
  }

  @Test
  public void scanKeepsTheApStrongestFirstAndJoinsIt() throws Exception {
    // The phone is on "office". The scan returns that network plus two access points both named
    // HL-BOX-AP, at -80 and -40 dBm.
    connectedTo("office", "00:00:00:00:00:01");
    start(true, true);
    ScanResult weak = scanResult("HL-BOX-AP", "00:00:00:00:00:02", -80);
    ScanResult strong = scanResult("HL-BOX-AP", "00:00:00:00:00:03", -40);
    final List<ScanResult> results = new ArrayList<>(Arrays.asList(
        scanResult("office", "00:00:00:00:00:01", -30), weak, strong));
    wifi.setScanResults(results);
    context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    // A saved network configuration is the sign that the activity chose an access point and joined
    // it.
    await(() -> !wifiManager.getConfiguredNetworks().isEmpty());

    // The assertion checks the list handed to the shadow itself, so it holds only if the activity
    // filtered and ordered that same list: "office" is gone, and -40 comes before -80 because a
    // level nearer zero is a stronger signal.
    assertEquals(Arrays.asList(strong, weak), results);
    WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
    // WifiConfiguration keeps the SSID and the key wrapped in double quotes; the key is the fixed
    // one the activity joins with.
    assertEquals("\"HL-BOX-AP\"", joined.SSID);
    assertEquals("\"12345678\"", joined.preSharedKey);
    // The network the activity enabled last has to be the one it just added.
    assertEquals(joined.networkId, (int) wifi.getLastEnabledNetwork().first);
  }

  @Test
  public void aNetworkPickedInTheListDialogIsJoined() throws Exception {
    // Already connected to the -40 access point, so this test drives the manual choice rather than
    // the automatic join.
    connectedTo("HL-BOX-AP", "00:00:00:00:00:03");
    MainActivity activity = start(true, true);
    wifi.setScanResults(new ArrayList<>(Arrays.asList(
        scanResult("HL-BOX-AP", "00:00:00:00:00:03", -40), scanResult("HL-BOX-AP", "00:00:00:00:00:02", -80))));
    context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    // Runs the looper so the scan broadcast's receiver handles the results.
    shadowOf(Looper.getMainLooper()).idle();

    // Clicking the title text opens the dialog that lists the networks.
    activity.findViewById(R.id.textView).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Lets the dialog's RecyclerView lay out its rows, so there is a row to find and click.
    shadowOf(Looper.getMainLooper()).idle();
    // The list is reached from the first row's SSID text: its parent is the row and the row's
    // parent is the RecyclerView, so this lookup depends on that exact nesting.
    RecyclerView list = (RecyclerView) dialog.findViewById(R.id.textSsid).getParent().getParent();
    // Row 1 is the -80 access point (…:02). The saved BSSID must be that one, which shows the pick
    // is by access point rather than by name, and the dialog must close.
    list.getChildAt(1).performClick();
    await(() -> !wifiManager.getConfiguredNetworks().isEmpty());
    assertEquals("\"HL-BOX-AP\"", wifiManager.getConfiguredNetworks().get(0).SSID);
    assertEquals("00:00:00:00:00:02", wifiManager.getConfiguredNetworks().get(0).BSSID);
    assertTrue(!dialog.isShowing());
  }

  /**
   * Builds the broadcast a Wi-Fi change sends. The detailed state is looked up by the plain
   * state's name, which works for CONNECTED because both enums have a value of that name.
   */
  private static Intent networkState(NetworkInfo.State state) {
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
        ConnectivityManager.TYPE_WIFI, 0, true, state);
    return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra("networkInfo", info);
  }

  @Test
  public void joiningTheApFindsModulesWhoseRowsOpenTheirScreens() throws Exception {
    // Connected to the access point; the CONNECTED broadcast is expected to start discovery, and
    // ModuleStandIn answers it as module ACCF23000001.
    connectedTo("HL-BOX-AP", "00:00:00:00:00:03");
    final MainActivity activity = start(true, true);
    activity.sendBroadcast(networkState(NetworkInfo.State.CONNECTED));
    final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
    await(() -> list.getAdapter().getItemCount() == 1);
    // The raw discovery answer is also written into the log field.
    assertTrue(((EditText) activity.findViewById(R.id.editText)).getText().toString()
        .contains("127.0.0.1,ACCF23000001,HF-A11"));

    // Creating and binding a holder by hand gives a row to click without waiting for layout.
    RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
    list.getAdapter().bindViewHolder(row, 0);
    row.itemView.findViewById(R.id.buttonCommand).performClick();
    // The command button must start CommandActivity with the module's address under "ip" and its
    // ID under "moduleid_".
    Intent command = shadowOf(activity).getNextStartedActivity();
    assertEquals(CommandActivity.class.getName(), command.getComponent().getClassName());
    assertEquals("127.0.0.1", command.getStringExtra("ip"));
    assertEquals("HF-A11", command.getStringExtra("moduleid_"));
    row.itemView.findViewById(R.id.buttonIpSetup).performClick();
    assertEquals(IPSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // With the module stopped nothing answers, so a refresh from the toolbar menu has to end in
    // the toast text checked below rather than in a list row.
    module.stop();
    MainActivity none = start(true, true);
    ((Toolbar) none.findViewById(R.id.toolBar)).getMenu().performIdentifierAction(R.id.action_refresh, 0);
    await(() -> "没有搜索到设备".equals(ShadowToast.getTextOfLatestToast()));
  }

  private static DatagramPacket packet(String text) {
    // Uses the string's length as the byte count, which is right only for ASCII text such as these
    // answers.
    return new DatagramPacket(text.getBytes(), text.length());
  }

  @Test
  public void answersDecodeOnceEachSkippingWhatIsNotAModule() {
    // The packets are the discovery word itself, the same answer twice, an error reply and a
    // second module.
    List<Module> modules = WifiUtils.decodePackets(Arrays.asList(packet("HF-A11ASSISTHREAD"),
        packet("10.0.0.2,ACCF23000002,HF-A11"), packet("10.0.0.2,ACCF23000002,HF-A11"),
        packet("+ERR=-2"), packet("10.0.0.3,ACCF23000003,HF-A11")));
    // Only the two distinct valid answers remain, numbered from 1 in order of arrival. toString
    // joins IP, MAC and ID with two spaces between them.
    assertEquals(2, modules.size());
    assertEquals("1. 10.0.0.2  ACCF23000002  HF-A11", modules.get(0).toString());
    assertEquals("2. 10.0.0.3  ACCF23000003  HF-A11", modules.get(1).toString());
  }
}
