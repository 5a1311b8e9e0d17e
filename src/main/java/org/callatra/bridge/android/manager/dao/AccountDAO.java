/*
 * Keeps the account values in the "Account" preferences file through SharedPreferencesJsonDAO, one
 * key per value. Each getter and setter passes a TypeToken of the value's type to the base class.
 * AuthenticationManager reads the saved session when it is constructed, so a sign-in lasts across
 * app starts.
 */
package org.callatra.bridge.android.manager.dao;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.reflect.TypeToken;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.callatra.bridge.rest.model.StudyParticipant;
import org.callatra.bridge.rest.model.UserSessionInfo;

/**
 * The participant's account on this device: e-mail, the current session and the participant record
 * last sent.
 */
@Singleton
public class AccountDAO extends SharedPreferencesJsonDAO {

  private static final String PREFERENCES_FILE = "Account";

  private static final String KEY_EMAIL = "Email";

  private static final String KEY_SESSION_INFO = "UserSessionInfo";

  private static final String KEY_STUDY_PARTICIPANT = "StudyParticipant";

  @Inject
  public AccountDAO(@NonNull Context applicationContext) {
    super(applicationContext, PREFERENCES_FILE);
  }

  @Nullable
  public String getEmail() {
    // The anonymous TypeToken subclass carries the value's type to getValue. Each key must be read
    // with the same type it was written with.
    return getValue(KEY_EMAIL, new TypeToken<String>() { });
  }

  public void setEmail(@Nullable String email) {
    setValue(KEY_EMAIL, email, new TypeToken<String>() { });
  }

  @Nullable
  public UserSessionInfo getUserSessionInfo() {
    return getValue(KEY_SESSION_INFO, new TypeToken<UserSessionInfo>() { });
  }

  /**
   * AuthenticationManager.setSession writes here on sign-in, on consent upload and on sign-out; on
   * sign-out it passes null.
   */
  public void setUserSessionInfo(@Nullable UserSessionInfo userSessionInfo) {
    setValue(KEY_SESSION_INFO, userSessionInfo, new TypeToken<UserSessionInfo>() { });
  }

  @Nullable
  public StudyParticipant getStudyParticipant() {
    return getValue(KEY_STUDY_PARTICIPANT, new TypeToken<StudyParticipant>() { });
  }

  public void setStudyParticipant(@Nullable StudyParticipant studyParticipant) {
    // ParticipantRecordManager calls this only after the server has accepted the record.
    setValue(KEY_STUDY_PARTICIPANT, studyParticipant, new TypeToken<StudyParticipant>() { });
  }
}
