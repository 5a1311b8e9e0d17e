package org.callatra.bridge.android.util.retrofit;

import android.support.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;

import org.callatra.bridge.rest.RestUtils;
import org.callatra.bridge.rest.exceptions.BridgeServiceException;
import org.callatra.bridge.rest.exceptions.ConsentRequiredException;
import org.callatra.bridge.rest.exceptions.EntityNotFoundException;
import org.callatra.bridge.rest.model.UserSessionInfo;

import retrofit2.Call;
import retrofit2.Response;
import rx.Completable;
import rx.Single;
import rx.schedulers.Schedulers;

/**
 * Runs server calls on the I/O scheduler and turns error answers into exceptions: 412 into
 * ConsentRequiredException (with the session the server sent), 404 into EntityNotFoundException,
 * any other into BridgeServiceException, each with the server's message.
 */
public final class RxUtils {

  private RxUtils() {
  }

  @NonNull
  public static <T> Single<T> toBodySingle(@NonNull Call<T> call) {
    return Single.fromCallable(() -> executeForBody(call)).subscribeOn(Schedulers.io());
  }

  @NonNull
  public static Completable toCompletable(@NonNull Call<?> call) {
    return toBodySingle(call).toCompletable();
  }

  /**
   * Runs the call on the calling thread and returns the answer's body.
   */
  public static <T> T executeForBody(@NonNull Call<T> call) throws IOException {
    Response<T> response = call.execute();
    if (response.isSuccessful()) {
      return response.body();
    }
    JsonObject json = parseJson(response.errorBody() == null ? "" : response.errorBody().string());
    String message = json != null && json.has("message")
        ? json.get("message").getAsString() : response.message();
    switch (response.code()) {
      case 412:
        throw new ConsentRequiredException(message,
            RestUtils.GSON.fromJson(json, UserSessionInfo.class));
      case 404:
        throw new EntityNotFoundException(message);
      default:
        throw new BridgeServiceException(message, response.code());
    }
  }

  private static JsonObject parseJson(String body) {
    try {
      return RestUtils.GSON.fromJson(body, JsonObject.class);
    } catch (JsonParseException e) {
      return null;
    }
  }
}
