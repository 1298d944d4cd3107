/*
 * Shows one row per Module from a list that the caller owns and may swap through updateAdapter.
 * Both buttons of every row share the listeners given at construction. The row's Module travels as
 * the button tag, so a listener reads view.getTag() to learn which module was tapped.
 */
package com.torvator.wificonfig.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvator.cloud.mobile.R;

import java.util.List;

import lib.com.hf.a11.model.Module;

/**
 * The modules found: a row shows the module, and its two buttons, tagged with the Module, open
 * the command screen and the IP setup screen.
 */
public class DevIpAdapter extends RecyclerView.Adapter<DevIpAdapter.Holder> {

  /**
   * Held as given, not copied; null is allowed and counts as no rows.
   */
  private List<Module> mModules;
  private final View.OnClickListener mCommandListener;
  private final View.OnClickListener mIpSetupListener;

  public DevIpAdapter(List<Module> modules, View.OnClickListener commandListener,
      View.OnClickListener ipSetupListener) {
    mModules = modules;
    mCommandListener = commandListener;
    mIpSetupListener = ipSetupListener;
  }

  public void updateAdapter(List<Module> modules) {
    mModules = modules;
    notifyDataSetChanged();
  }

  @Override
  public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
    Holder holder = new Holder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.item_dev_ip, parent, false));
    // Listeners are set once per holder and only the tags change on rebind, so a recycled row
    // reports its new Module.
    holder.command.setOnClickListener(mCommandListener);
    holder.ipSetup.setOnClickListener(mIpSetupListener);
    return holder;
  }

  @Override
  public void onBindViewHolder(Holder holder, int position) {
    Module module = mModules.get(position);
    holder.module.setText(module.toString());
    holder.command.setTag(module);
    holder.ipSetup.setTag(module);
  }

  @Override
  public int getItemCount() {
    // RecyclerView binds only positions below this count, so onBindViewHolder never reads a null
    // list.
    return mModules == null ? 0 : mModules.size();
  }

  static class Holder extends RecyclerView.ViewHolder {
    final TextView module;
    final View command;
    final View ipSetup;

    Holder(View itemView) {
      super(itemView);
      module = (TextView) itemView.findViewById(R.id.textModule);
      command = itemView.findViewById(R.id.buttonCommand);
      ipSetup = itemView.findViewById(R.id.buttonIpSetup);
    }
  }
}
