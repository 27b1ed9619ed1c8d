/*
 * Holds the app's custom permission name as a string constant.
 */
package com.renneto.doctor;

public final class Manifest {
  public static final class permission {
    public static final String doctor="getui.permission.GetuiService.com.renneto.doctor";
  }
}
