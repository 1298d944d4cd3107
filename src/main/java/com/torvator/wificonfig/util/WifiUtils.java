package com.torvator.wificonfig.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import lib.com.hf.a11.model.Module;
import lib.com.hf.a11.utils.Utils;

/**
 * Wi-Fi state text, the location check that scans need, decoding of discovery answers and the
 * configuration that joins a network.
 */
public class WifiUtils {

  /** WifiConfig type of a WPA/WPA2 network with a pre-shared key. */
  public static final int TYPE_WPA = 2;

  /** A short text for the Wi-Fi line, after the SSID and BSSID. */
  public static String getWifiStatus(NetworkInfo.State state) {
    switch (state) {
      case CONNECTING:
        return " 连接中";
      case CONNECTED:
        return " 已连接";
      case DISCONNECTING:
        return " 断开中";
      case DISCONNECTED:
        return " 已断开";
      default:
        return " 未知";
    }
  }

  /** Whether location is on, which Wi-Fi scans need from Android 6.0. */
  public static boolean isOpen(Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
  }

  /** A discovery answer as a Module, or null. */
  public static Module decodePacket(DatagramPacket packet) {
    return Utils.decodeBroadcast2Module(new String(packet.getData(), 0, packet.getLength()));
  }

  /** The modules that answered, each once, numbered from 1; what does not decode is skipped. */
  public static List<Module> decodePackets(List<DatagramPacket> packets) {
    List<String> seen = new ArrayList<String>();
    List<Module> modules = new ArrayList<Module>();
    for (DatagramPacket packet : packets) {
      String data = new String(packet.getData(), 0, packet.getLength());
      if (!seen.contains(data)) {
        seen.add(data);
        Module module = Utils.decodeBroadcast2Module(data);
        if (module != null) {
          module.setId(modules.size() + 1);
          modules.add(module);
        }
      }
    }
    return modules;
  }

  /**
   * A configuration for the network SSID with the key password (WPA when type is TYPE_WPA, open
   * otherwise), quoted as Android wants; a configuration saved before for that SSID is removed.
   */
  public static WifiConfiguration createWifiConfig(WifiManager wifiManager, String ssid,
      String bssid, String password, int type) {
    WifiConfiguration config = new WifiConfiguration();
    config.SSID = "\"" + ssid + "\"";
    config.BSSID = bssid;
    List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
    if (saved != null) {
      for (WifiConfiguration old : saved) {
        if (config.SSID.equals(old.SSID)) {
          wifiManager.removeNetwork(old.networkId);
        }
      }
    }
    if (type == TYPE_WPA) {
      config.preSharedKey = "\"" + password + "\"";
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    } else {
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    }
    return config;
  }
}
