/*
 * Maps each subpopulation GUID to one ConsentSignature, stored as JSON under that GUID in the
 * private "Consent" preferences file through the inherited getValue and setValue.
 */
package org.callatra.bridge.android.manager.dao;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.callatra.bridge.rest.model.ConsentSignature;

/**
 * Consent signatures given on this device, by subpopulation GUID, kept until the server has them.
 */
@Singleton
public class ConsentDAO extends SharedPreferencesJsonDAO {

  private static final String PREFERENCES_FILE = "Consent";

  @Inject
  public ConsentDAO(@NonNull Context applicationContext) {
    super(applicationContext, PREFERENCES_FILE);
  }

  @Nullable
  public ConsentSignature getConsent(@NonNull String subpopulationGuid) {
    // Null when nothing is stored for the GUID; the anonymous TypeToken subclass carries the full
    // type for Gson.
    return getValue(subpopulationGuid, new TypeToken<ConsentSignature>() { });
  }

  /**
   * A null signature removes the GUID's entry instead of storing a JSON null.
   */
  public void putConsent(@NonNull String subpopulationGuid, @Nullable ConsentSignature signature) {
    setValue(subpopulationGuid, signature, new TypeToken<ConsentSignature>() { });
  }
}
