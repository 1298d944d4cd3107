/*
 * Orders scan results by level, strongest first.
 */
package com.torvator.wificonfig.util;

import android.net.wifi.ScanResult;

import java.util.Comparator;

/**
 * Strongest signal first.
 */
public class ScanSort implements Comparator<ScanResult> {

  @Override
  public int compare(ScanResult a, ScanResult b) {
    // -45 dBm against -70 gives -1, so -45 comes first.
    return b.level < a.level ? -1 : (b.level == a.level ? 0 : 1);
  }
}
