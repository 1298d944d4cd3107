/*
 * Finds and configures devices that are reached through one fixed Wi-Fi access point. After
 * location permission is granted, and location is turned on where required, it scans for access
 * points and keeps only those with the target SSID. It sorts them with ScanSort and joins the
 * first one on a background thread if the phone is not already on it. A network-state receiver
 * waits for a connection to that SSID, then broadcasts a module-scan command over UDP, and the
 * decoded replies fill a list whose two click handlers open CommandActivity or IPSetupActivity
 * with the module's IP and ID. The UDP socket opens in onStart and closes in onStop, and also
 * before leaving for either detail screen.
 */
package com.torvator.wificonfig;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.torvator.cloud.mobile.R;
import com.torvator.wificonfig.adapter.DevIpAdapter;
import com.torvator.wificonfig.adapter.ScanResultAdapter;
import com.torvator.wificonfig.base.BaseActivity;
import com.torvator.wificonfig.util.AppUtil;
import com.torvator.wificonfig.util.DialogHelper;
import com.torvator.wificonfig.util.ScanSort;
import com.torvator.wificonfig.util.ThreadManager;
import com.torvator.wificonfig.util.WifiUtils;
import com.torvator.wificonfig.widget.load.Loading;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.net.DatagramPacket;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import lib.com.hf.a11.model.Module;
import lib.com.hf.a11.net.UdpBroadcast;
import lib.com.hf.a11.utils.Utils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends BaseActivity implements EasyPermissions
    .PermissionCallbacks {

  private static final int RP_ACCESS_LOCATION = 0x1001;

  /**
   * One past the permission code; it tags the location-settings screen so that onActivityResult
   * restarts scanning when the user returns.
   */
  private static final int SETTING_REQUEST_CODE = RP_ACCESS_LOCATION + 1;

  private UdpBroadcast udpBroadcast;

  private WifiManager mWifiManager;

  /**
   * Set on the main thread in enableWifi and cleared in a worker thread's finally block, hence
   * volatile; while it is true, further join requests are dropped rather than queued.
   */
  private volatile boolean isLoading = false;

  private BroadcastReceiver mBroadcastReceiver;
  /**
   * Stays null until scan() runs; the catch in unregisterBroadcastReceiver absorbs any exception
   * from unregistering it.
   */
  private BroadcastReceiver mScanBroadcast;

  /**
   * Created lazily from mDialogBuilder on the first tap of the status text, then reused for every
   * later tap.
   */
  private AlertDialog mAlertDialog;
  private AlertDialog.Builder mDialogBuilder;

  @BindView(R.id.editText)
  EditText editText;
  @BindView(R.id.textView)
  TextView textView;
  @BindView(R.id.recyclerView)
  RecyclerView mWifiInfoRecyclerView;
  @BindView(R.id.animProgress)
  Loading loading;
  private DevIpAdapter mDevIpAdapter;
  private ScanResultAdapter mScanResultAdapter;
  private static final String WIFI_NAME = "HL-BOX-AP";
  /**
   * WifiInfo.getSSID() reports a UTF-8 SSID wrapped in double quotes, so it is compared with this
   * quoted form, while ScanResult.SSID is compared with the bare name.
   */
  private static final String WIFI_NAME_QUOTES = "\"" + WIFI_NAME+ "\"";
  /**
   * Used only when a network is newly added; an already saved configuration keeps its stored
   * settings.
   */
  private static final String WIFI_PASSWORD = "12345678";

  /**
   * Both location permissions are requested together, because Wi-Fi scan results need location
   * access from Android 6.0 on.
   */
  private static final String[] NEEDED_PERMISSIONS = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
  };
  private static final String PACKAGE_URL_SCHEME = "package:";

  /**
   * Time of the last module broadcast; it starts at 0, so the first getDeviceList call always
   * sends.
   */
  private long lastTime;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ButterKnife.bind(this);

    mWifiInfoRecyclerView.setLayoutManager(new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false));
    mWifiInfoRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration
        .Builder(this)
        .colorResId(R.color.divider_color)
        .sizeResId(R.dimen.divider_size)
        .showLastDivider()
        .build());

    // First listener opens CommandActivity, second opens IPSetupActivity; each reads the Module
    // stored in the clicked view's tag.
    mDevIpAdapter = new DevIpAdapter(null, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closes the UDP socket before leaving; onStart opens it again when this screen returns.
        udpBroadcast.close();
        String ip = ((Module) v.getTag()).getIp();
        String moduleId = ((Module) v.getTag()).getModuleID();
        Intent i = new Intent(MainActivity.this, CommandActivity.class);
        i.putExtra("ip", ip);
        i.putExtra("moduleid_", moduleId);
        startActivity(i);
      }
    }, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        udpBroadcast.close();
        String ip = ((Module) v.getTag()).getIp();
        String moduleId = ((Module) v.getTag()).getModuleID();
        Intent i = new Intent(MainActivity.this, IPSetupActivity.class);
        i.putExtra("ip", ip);
        i.putExtra("moduleid_", moduleId);
        startActivity(i);
      }
    });

    mWifiInfoRecyclerView.setAdapter(mDevIpAdapter);

    initToolBar();

    // The receiver's callback is dispatched on the main thread after onCreate returns, by which
    // point mWifiManager and udpBroadcast have been assigned.
    registerBroadcastReceiver();

    mWifiManager = (WifiManager) getApplicationContext().getSystemService
        (Context.WIFI_SERVICE);

    // Must precede onStart, which calls udpBroadcast.open().
    initUdp();

  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    unregisterBroadcastReceiver();
  }

  //////////////////////////////////////////////////
  /////////////初始化BroadCastReceiver/////////////
  /////////////////////////////////////////////////

  private void registerBroadcastReceiver() {
    mBroadcastReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        // Intents without a NetworkInfo extra are ignored entirely, including the label update.
        Parcelable p = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (p != null) {
          NetworkInfo networkInfo = (NetworkInfo) p;

          WifiInfo wifiInfo = mWifiManager.getConnectionInfo();

          textView.setText("WIFI：" + wifiInfo.getSSID() + (wifiInfo
              .getBSSID() == null ? "" : " " + wifiInfo
              .getBSSID()) + WifiUtils.getWifiStatus(networkInfo.getState()));

          // Discovery starts only when fully connected, with a BSSID, to the target SSID and with
          // an empty device list; a CONNECTED event for any other network just updates the label,
          // and getDeviceList still applies its 5-second throttle.
          if (wifiInfo.getBSSID() != null &&
              (networkInfo.getState()== NetworkInfo.State.CONNECTED) && WIFI_NAME_QUOTES.equals(wifiInfo.getSSID())&&
              mDevIpAdapter.getItemCount() < 1) {
            getDeviceList();
          }
        }

      }
    };
    registerReceiver(mBroadcastReceiver, new IntentFilter(WifiManager
        .NETWORK_STATE_CHANGED_ACTION));
  }

  private void unregisterBroadcastReceiver() {
    try {
      unregisterReceiver(mBroadcastReceiver);
      unregisterReceiver(mScanBroadcast);
    } catch (Exception e) {
    }
  }

  /**
   * Wires the left menu (back) and right menu (refresh), builds the scan dialog, then schedules
   * the permission request that leads to the first scan.
   */
  private void initToolBar() {
    Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
    ActionMenuView actionMenuView = (ActionMenuView) toolBar.findViewById(R
        .id.actionMenuView);
    getMenuInflater().inflate(R.menu.menu_toolbar_left, actionMenuView
        .getMenu());

    actionMenuView.setOnMenuItemClickListener(new ActionMenuView
        .OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.left_back_btn: {
            finish();
            break;
          }
          default: {

          }
        }
        return true;
      }
    });

    toolBar.inflateMenu(R.menu.menu_toolbar_right);
    toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.action_refresh: {
            getDeviceList();
            break;
          }
          default: {
          }
        }
        return true;
      }
    });

    // Must run before any scan, because the scan receiver writes results into mScanResultAdapter,
    // which is created here.
    wifiListDialog();

    // Posted 50 ms later through the toolbar's message queue, so the permission request starts
    // after onCreate has finished.
    toolBar.postDelayed(new Runnable() {
      @Override
      public void run() {
        requestLocationPermission();
      }
    },50);
  }

  private void getDeviceList() {
    // Calls within 5000 ms of the last send do nothing, with no toast and no spinner; for example,
    // a refresh 3 s after a send is ignored, while one 6 s after goes through.
    if (System.currentTimeMillis() - lastTime > 5000) {
      AppUtil.showToast("搜索设备...");

      loading.setVisibility(View.VISIBLE);
      loading.start();

      // The command is built by the library and broadcast; replies come back through onReceived
      // and onLog.
      String cmd = Utils.getCMDScanModules(MainActivity.this);
      udpBroadcast.send(cmd);
      // Updated only after the send, so only a call that actually sent resets the window.
      lastTime = System.currentTimeMillis();
    }
  }

  /**
   * The spinner started here is stopped only by the UDP onReceived callback.
   */
  private void scan() {
    loading.setVisibility(View.VISIBLE);
    loading.start();


    if (!mWifiManager.isWifiEnabled()) {
      mWifiManager.setWifiEnabled(true);
    }

    mWifiManager.startScan();


    // A new receiver is created and registered on each call, after startScan has been requested.
    mScanBroadcast = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {

        System.out.println("扫描到wifi");
        List<ScanResult> results = mWifiManager.getScanResults();

        if (results != null) {
          // Filters the returned list in place, removing every result whose SSID is not exactly
          // the target name.
          for (Iterator<ScanResult> itr = results.iterator(); itr.hasNext();) {
            final ScanResult result = itr.next();
            if (!WIFI_NAME.equals(result.SSID)) {
              itr.remove();
            }
          }
          // Sorted before the adapter update so that index 0, the entry joined below, matches the
          // first row shown.
          Collections.sort(results, new ScanSort());

          mScanResultAdapter.updateScanResult(results);

          if (!results.isEmpty()) {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            System.out.println("判断是否目标wifi "+ mWifiManager.getWifiState() +"  " + wifiInfo
                .getSSID());

            // Joins the first result only when the current SSID differs from the target;
            // enableWifi drops the call if a join is already in progress.
            if (!WIFI_NAME_QUOTES.equals(wifiInfo.getSSID())) {
              System.out.println("不是目标wifi，需要重连");
              ScanResult scanResult = results.get(0);
              enableWifi(scanResult);
            }
          }
        }

      }
    };

    registerReceiver(mScanBroadcast, new IntentFilter(WifiManager
        .SCAN_RESULTS_AVAILABLE_ACTION));
  }

  //////////////////////////////////////////////////////////////
  //////////////////////弹窗选择后连接wifi//////////////////////////
  //////////////////////////////////////////////////////////////

  private void wifiListDialog() {
    // Dialog content is a bare RecyclerView of filtered scan results.
    RecyclerView view = (RecyclerView) LayoutInflater.from
        (getApplicationContext()).inflate(R.layout.dialog_wifi_scan, null);
    view.setLayoutManager(new LinearLayoutManager(this,
        LinearLayoutManager.VERTICAL, false));
    view.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
        .colorResId(R.color.divider_color)
        .sizeResId(R.dimen.divider_size)
        .build());

    // Tapping a row closes the dialog, then joins that access point unless the phone is already on
    // it.
    mScanResultAdapter = new ScanResultAdapter(null, new View.OnClickListener
        () {
      @Override
      public void onClick(View v) {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
          mAlertDialog.dismiss();
        }

        ScanResult scanResult = (ScanResult) v.getTag();

        //如果已经连接了改wifi则不用再连接了
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // Connecting is skipped when Wi-Fi is on and already associated with the tapped BSSID.
        if (!(mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && scanResult.BSSID.equals
            (wifiInfo.getBSSID()))) {
          enableWifi(scanResult);
        }

      }
    });

    view.setAdapter(mScanResultAdapter);

    // Only the builder is kept; the dialog itself is created on first use in showWifiListDialog.
    mDialogBuilder = DialogHelper.getSelectDialog(this, view, "请选择无线网络");
  }

  @OnClick(R.id.textView)
  void showWifiListDialog() {
    if (mAlertDialog == null) {
      mAlertDialog = mDialogBuilder.create();
    }
    mAlertDialog.show();
  }


  /////////////////////////////////////////////////////////////
  ////////////////////////6.0权限申请 start/////////////////////////
  /////////////////////////////////////////////////////////////

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[]
      permissions, @NonNull int[] grantResults) {
    // Hands the result to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied
    // and reruns the annotated method when all are granted.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
        grantResults, this);
  }

  /**
   * Runs once from the delayed toolbar post and again after a grant; with both permissions held it
   * goes straight to startScan.
   */
  @AfterPermissionGranted(RP_ACCESS_LOCATION)
  public void requestLocationPermission() {
    if (EasyPermissions.hasPermissions(MainActivity.this, NEEDED_PERMISSIONS)) {
      System.out.println("-------------有权限");
      // Have permission, do the thing!
      startScan();

    } else {
      System.out.println("-------------无权限");

      // An empty rationale string is passed.
      EasyPermissions.requestPermissions(this, "", RP_ACCESS_LOCATION,
          NEEDED_PERMISSIONS);
    }
  }

  /**
   * Reports that no rationale should be shown, for any permission.
   */
  @Override
  public boolean shouldShowRequestPermissionRationale(@NonNull String
                                                          permission) {
    return false;
  }

  @Override
  public void onPermissionsGranted(int requestCode, List<String> perms) {
    System.out.println("授权");
  }

  @Override
  public void onPermissionsDenied(int requestCode, List<String> perms) {
    System.out.println("拒绝");

    // Sends the user to this app's details settings page; onActivityResult checks the permissions
    // again on return.
    DialogHelper.getConfirmDialog(this, getString(R.string.help), getString
            (R.string.string_help_text), getString(R.string.settings),
        getString(R.string.quit), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse(PACKAGE_URL_SCHEME
                + getPackageName()));
            startActivityForResult(intent, 16061);

          }
        }).show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    System.out.println("===========================onActivityResult0");
    // On return from app settings, a still-missing permission shows the same dialog again, so the
    // loop repeats until the permissions are granted.
    if (requestCode == 16061) {
      System.out.println("===========================onActivityResult");
      if (EasyPermissions.hasPermissions(this, NEEDED_PERMISSIONS)) {
        System.out.println("-------------有权限");
        // Have permission, do the thing!
        startScan();
      } else {
        System.out.println("-------------无权限");
        DialogHelper.getConfirmDialog(this, getString(R.string.help),
            getString(R.string.string_help_text),
            getString(R.string.settings),
            getString(R.string.quit), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings
                    .ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse(PACKAGE_URL_SCHEME
                    + getPackageName()));
                startActivityForResult(intent, 16061);

              }
            }).show();

      }
    } else if (requestCode == SETTING_REQUEST_CODE) {
      // Reached after the location-settings screen closes; startScan checks the location state
      // again.
      startScan();
    }
  }

  private void startScan() {
    // On Android 6.0 and later, when WifiUtils.isOpen reports false, initGPS is called instead of
    // scanning, and the scan begins only after the location-settings screen returns.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && !WifiUtils.isOpen(getApplicationContext())) {
      this.initGPS();
    } else {
      scan();
    }
  }
/////////////////////////////////////////////////////////////
  ////////////////////////6.0权限申请 end/////////////////////////
  /////////////////////////////////////////////////////////////


  /////////////////////////////////////////////////////////////
  ////////////////////////UDP操作 start/////////////////////////
  /////////////////////////////////////////////////////////////

  @Override
  protected void onStart() {
    super.onStart();
    udpBroadcast.open();
  }

  @Override
  protected void onStop() {
    super.onStop();
    udpBroadcast.close();
  }

  private void initUdp() {
    // Replies are delivered as a batch to onReceived and one packet at a time to onLog.
    udpBroadcast = new UdpBroadcast() {
      @Override
      public void onReceived(final List<DatagramPacket> packets) {
        // Posted to the RecyclerView so the adapter and spinner are changed on the main thread.
        mWifiInfoRecyclerView.post(new Runnable() {
          @Override
          public void run() {
            List<Module> mModules = WifiUtils.decodePackets(packets);
            mDevIpAdapter.updateAdapter(mModules);

            loading.stop();
            loading.setVisibility(View.GONE);

            // The spinner is stopped in either case; an empty decode also shows a toast.
            if(mModules.isEmpty()){
              AppUtil.showToast("没有搜索到设备");
            }

          }
        });
      }

      @Override
      public void onLog(DatagramPacket packetToReceive) {

        // Only packets that decode to a Module are echoed; the raw bytes up to getLength() are
        // turned into text with the platform default charset.
        Module module = WifiUtils.decodePacket(packetToReceive);
        if (module != null) {
          String msg = new String(packetToReceive
              .getData(), 0, packetToReceive.getLength());
          echo("搜索到设备：\n" + msg + "\n\n");
        }

      }
    };
  }

  /**
   * Posted to the main thread; a null text appends "null\n", and the cursor is moved to the end so
   * the newest text stays in view.
   */
  private void echo(final String text) {
    mWifiInfoRecyclerView.post(new Runnable() {
      @Override
      public void run() {
        editText.append(text == null ? "null\n" : text);
        editText.setSelection(editText.getText().length(), editText.getText()
            .length());
      }
    });
  }

  /////////////////////////////////////////////////////////////
  ////////////////////////UDP操作 end/////////////////////////
  /////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////
  //////////////////////////enable wifi ssid//////////////////////////////
  //////////////////////////////////////////////////////////////

  private void enableWifi(final ScanResult scanResult) {
    // Both callers run on the main thread, so the check and set do not race with each other; the
    // flag is cleared only when the worker finishes.
    if (!isLoading) {
      isLoading = true;
      ThreadManager.getSinglePool().execute(new Runnable() {
        @Override
        public void run() {

          try {

            WifiConfiguration tempConfig = isExsits(scanResult.SSID);
            // Above API 19 a saved configuration for the SSID is reused by its networkId;
            // otherwise, including on API 19 itself, a new configuration is added.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && (tempConfig != null)) {
              boolean b = mWifiManager.enableNetwork(tempConfig.networkId, true);
              System.out.println("--->" + b + " enable: " + scanResult.SSID);
            } else {

              int netId = mWifiManager.addNetwork(WifiUtils
                  .createWifiConfig(mWifiManager, scanResult.SSID,
                      scanResult.BSSID, WIFI_PASSWORD, 2));


              // addNetwork returns -1 on failure, and enableNetwork then returns false; passing
              // true asks the system to disable other networks while joining this one.
              boolean result = mWifiManager.enableNetwork(netId, true);

              System.out.println(netId + "  " + result + " enable: " + scanResult.SSID);

              boolean reconnect = mWifiManager.reconnect();

              System.out.println(reconnect + " reconnect: " + scanResult.BSSID);
            }

          } catch (Exception e) {
            // Any failure is only printed; the finally block still clears isLoading so later joins
            // can run.
            e.printStackTrace();
          } finally {
            isLoading = false;
          }

        }
      });
    }

  }

  /**
   * Saved configurations store the SSID in quotes, so the bare SSID is wrapped before comparing;
   * the first match is returned, or null if none matches.
   */
  private WifiConfiguration isExsits(String SSID) {
    List<WifiConfiguration> existingConfigs = mWifiManager.getConfiguredNetworks();
    for (WifiConfiguration existingConfig : existingConfigs) {
      if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
        return existingConfig;
      }
    }
    return null;
  }

  /**
   * Acts only when the GPS provider is off, offering location settings, whose return triggers
   * SETTING_REQUEST_CODE and startScan, or closing the activity.
   */
  private void initGPS() {
    // 判断是否开启GPS
    LocationManager locationManager = (LocationManager) getSystemService
        (Context.LOCATION_SERVICE);
    boolean canGetLocation = locationManager.isProviderEnabled(LocationManager
        .GPS_PROVIDER);// 判断GPS模块是否开启，如果没有则开启
    if (!canGetLocation) {
      DialogHelper.getConfirmDialog(this, getString(R.string.help), "连接WIFI需要打开GPS",
          getString(R.string.settings), getString(R.string.quit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              Intent intent = new
                  Intent(android.provider.Settings
                  .ACTION_LOCATION_SOURCE_SETTINGS);
              startActivityForResult(intent, SETTING_REQUEST_CODE);
            }
          }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          }).show();
    }
  }
}
