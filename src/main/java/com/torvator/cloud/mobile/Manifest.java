/*
 * Holds one custom permission name as a string constant for reference.
 */
package com.torvator.cloud.mobile;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.torvator.cloud.mobile.permission.JPUSH_MESSAGE";
  }
}
