package org.callatra.bridge.rest.api;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.callatra.bridge.rest.model.ConsentSignature;
import org.callatra.bridge.rest.model.ScheduledActivity;
import org.callatra.bridge.rest.model.ScheduledActivityList;
import org.callatra.bridge.rest.model.StudyParticipant;
import org.callatra.bridge.rest.model.Survey;
import org.callatra.bridge.rest.model.UploadSession;
import org.callatra.bridge.rest.model.UserSessionInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The study server's calls for a signed-in participant. Those on study data answer 412 (consent
 * required) until every required consent is signed.
 */
public interface ForConsentedUsersApi {

  @POST("auth/signOut")
  Call<Void> signOut();

  /**
   * Answers with the session as it stands after the signature.
   */
  @POST("subpopulations/{subpopulationGuid}/consents/signature")
  Call<UserSessionInfo> createConsentSignature(
      @Path("subpopulationGuid") String subpopulationGuid, @Body ConsentSignature signature);

  /**
   * The activities that are open at some time in [startTime, endTime), and every one-time activity.
   */
  @GET("activities")
  Call<ScheduledActivityList> getActivities(
      @Query("startTime") DateTime startTime, @Query("endTime") DateTime endTime);

  /**
   * Stores each activity's startedOn, finishedOn and client data, found by its guid.
   */
  @POST("activities")
  Call<Void> updateActivities(@Body List<ScheduledActivity> activities);

  @POST("participants/self")
  Call<Void> updateParticipant(@Body StudyParticipant participant);

  /**
   * Body: startDate, endDate (ISO dates). The server e-mails the participant's data of that range.
   */
  @POST("participants/self/dataDownload")
  Call<Void> requestDataDownload(@Body Map<String, String> dateRange);

  /**
   * Body: name, contentLength, contentMd5 (Base64), contentType. Answers where to send the file.
   */
  @POST("uploads")
  Call<UploadSession> requestUploadSession(@Body Map<String, Object> uploadRequest);

  @POST("uploads/{uploadId}/complete")
  Call<Void> completeUpload(@Path("uploadId") String uploadId);

  @GET("surveys/{surveyGuid}/revisions/{createdOn}")
  Call<Survey> getSurvey(@Path("surveyGuid") String surveyGuid,
      @Path("createdOn") DateTime createdOn);

  @GET("surveys/{surveyGuid}/revisions/published")
  Call<Survey> getPublishedSurveyVersion(@Path("surveyGuid") String surveyGuid);
}
