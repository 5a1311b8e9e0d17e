/*
 * Points the inherited JSON preference helpers at a private preferences file named "AppConfig"; it
 * adds no methods of its own, so values go through the protected getValue and setValue.
 */
package org.callatra.bridge.android.manager.dao;

import android.content.Context;
import android.support.annotation.NonNull;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Local store of the study's app configuration.
 */
@Singleton
public class AppConfigDAO extends SharedPreferencesJsonDAO {

  private static final String PREFERENCES_FILE = "AppConfig";

  @Inject
  public AppConfigDAO(@NonNull Context applicationContext) {
    super(applicationContext, PREFERENCES_FILE);
  }
}
