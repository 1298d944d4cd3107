/*
 * Lists scan results in the caller's order, one row each. The whole row is the click target, and
 * the listener finds the tapped network through view.getTag(), which is set at bind time.
 */
package com.torvator.wificonfig.adapter;

import android.net.wifi.ScanResult;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvator.cloud.mobile.R;

import java.util.List;

/**
 * The networks of a Wi-Fi scan: a row shows SSID, BSSID and level, is tagged with its ScanResult,
 * and a tap on it goes to the listener.
 */
public class ScanResultAdapter extends RecyclerView.Adapter<ScanResultAdapter.Holder> {

  /**
   * Replaced, not copied, by updateScanResult; null means an empty list.
   */
  private List<ScanResult> mScanResults;
  private final View.OnClickListener mListener;

  public ScanResultAdapter(List<ScanResult> scanResults, View.OnClickListener listener) {
    mScanResults = scanResults;
    mListener = listener;
  }

  public void updateScanResult(List<ScanResult> scanResults) {
    mScanResults = scanResults;
    notifyDataSetChanged();
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    Holder holder = new Holder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_scan_result, parent, false));
    // One listener serves all rows and is set when the holder is made; rebinding only moves the
    // tag.
    holder.itemView.setOnClickListener(mListener);
    return holder;
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    ScanResult scanResult = mScanResults.get(position);
    holder.ssid.setText(scanResult.SSID);
    holder.bssid.setText(scanResult.BSSID);
    // level is the signal strength in dBm, so a reading of -45 shows as "-45 dBm".
    holder.level.setText(scanResult.level + " dBm");
    // The tag is what the listener reads; without it a tap could not tell which network was
    // chosen.
    holder.itemView.setTag(scanResult);
  }

  @Override
  public int getItemCount() {
    return mScanResults == null ? 0 : mScanResults.size();
  }

  static class Holder extends RecyclerView.ViewHolder {
    final TextView ssid;
    final TextView bssid;
    final TextView level;

    Holder(View itemView) {
      super(itemView);
      ssid = (TextView) itemView.findViewById(R.id.textSsid);
      bssid = (TextView) itemView.findViewById(R.id.textBssid);
      level = (TextView) itemView.findViewById(R.id.textLevel);
    }
  }
}
