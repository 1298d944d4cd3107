package com.torvator.wificonfig.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.torvator.wificonfig.util.AppUtil;

/**
 * The activity that the Wi-Fi setup screens share.
 */
public class BaseActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppUtil.init(this);
  }
}
