package org.callatra.bridge.android.manager.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import org.callatra.bridge.rest.RestUtils;

/**
 * Keeps values as JSON in a private SharedPreferences file, one key each. Joda dates round-trip.
 */
public abstract class SharedPreferencesJsonDAO {

  protected final SharedPreferences sharedPreferences;

  protected SharedPreferencesJsonDAO(@NonNull Context context, @NonNull String prefsFileName) {
    this.sharedPreferences = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
  }

  /**
   * Stores the value under the key; a null value removes the key.
   */
  protected <T> void setValue(@NonNull String key, @Nullable T value, @NonNull TypeToken<T> type) {
    if (value == null) {
      sharedPreferences.edit().remove(key).apply();
    } else {
      sharedPreferences.edit().putString(key, RestUtils.GSON.toJson(value, type.getType())).apply();
    }
  }

  /**
   * The value stored under the key, or null when there is none.
   */
  @Nullable
  protected <T> T getValue(@NonNull String key, @NonNull TypeToken<T> type) {
    String json = sharedPreferences.getString(key, null);
    return json == null ? null : RestUtils.GSON.fromJson(json, type.getType());
  }
}
