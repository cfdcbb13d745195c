/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.pelrevex.fling;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.pelrevex.fling.permission.C2D_MESSAGE";
  }
}
