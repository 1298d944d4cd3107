package com.torvator.wificonfig.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The worker threads of the Wi-Fi setup screens.
 */
public class ThreadManager {

  private static ExecutorService sSinglePool;

  /** One shared thread: what is handed to it runs in order. */
  public static synchronized ExecutorService getSinglePool() {
    if (sSinglePool == null) {
      sSinglePool = Executors.newSingleThreadExecutor();
    }
    return sSinglePool;
  }
}
