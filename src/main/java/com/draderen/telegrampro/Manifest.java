/*
 * Holds string constants naming the app's custom permissions, each one prefixed with the
 * application package name.
 */
package com.draderen.telegrampro;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE = "com.draderen.telegrampro.permission.MAPS_RECEIVE";
    public static final String C2D_MESSAGE = "com.draderen.telegrampro.permission.C2D_MESSAGE";
  }
}
