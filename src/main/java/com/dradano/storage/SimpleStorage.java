/*
 * Persists two values in the private "TRACKER_SERVICE" shared preferences: a started flag and a
 * growing string of sync times. Each accessor reopens the preferences through the stored context,
 * and every write goes through apply(), so it is saved asynchronously.
 */
package com.dradano.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.util.Date;

public class SimpleStorage {

  private static final String TRACKER_SERVICE = "TRACKER_SERVICE";
  private static final String IS_SERVICE_STARTED = "IS_SERVICE_STARTED";
  private static final String SYNC_POINTS = "SYNC_POINTS";

  private Context context;

  public SimpleStorage(Context context) {
    this.context = context;
  }

  public Boolean getIsServiceStarted() {
    return sharedPreferences().getBoolean(IS_SERVICE_STARTED, false);
  }

  public void setIsServiceStarted(Boolean isServiceStarted) {
    SharedPreferences.Editor editor = getEditor();
    editor.putBoolean(IS_SERVICE_STARTED, isServiceStarted);
    editor.apply();
  }

  public String getSyncPoints() {
    return sharedPreferences().getString(SYNC_POINTS, "");
  }

  public void updateSyncPoints() {
    SharedPreferences.Editor editor = getEditor();
    // Appends the current time as 12-hour hh:mm plus a trailing space, so the string grows by one
    // entry per call and is never trimmed here; for example "" becomes "09:15 ".
    editor.putString(SYNC_POINTS, getSyncPoints() + DateFormat.format("hh:mm", new Date()).toString() + " ");
    editor.apply();
  }

  private SharedPreferences sharedPreferences() {
    return context.getSharedPreferences(TRACKER_SERVICE, Context.MODE_PRIVATE);
  }

  private SharedPreferences.Editor getEditor() {
    return sharedPreferences().edit();
  }

}
