package org.callatra.bridge.rest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes the study server's API clients: without a session for the public calls, or with a
 * participant's session token sent in the session header on every call.
 */
public class ApiClientProvider {

  public static final String SESSION_HEADER = "Bridge-Session";

  private final String baseUrl;

  private final OkHttpClient httpClient;

  public ApiClientProvider(@NonNull String baseUrl, @NonNull String userAgent,
      @NonNull SocketFactory socketFactory) {
    this.baseUrl = baseUrl;
    this.httpClient = new OkHttpClient.Builder()
        .socketFactory(socketFactory)
        .addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder().header("User-Agent", userAgent).build()))
        .build();
  }

  /**
   * A client for calls that need no session.
   */
  @NonNull
  public <T> T getClient(@NonNull Class<T> service) {
    return getClient(service, null);
  }

  /**
   * A client whose calls carry the given session token; with a null token, none is sent.
   */
  @NonNull
  public <T> T getClient(@NonNull Class<T> service, @Nullable String sessionToken) {
    OkHttpClient client = sessionToken == null ? httpClient : httpClient.newBuilder()
        .addInterceptor(chain -> chain.proceed(
            chain.request().newBuilder().header(SESSION_HEADER, sessionToken).build()))
        .build();
    return new Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(RestUtils.GSON))
        .build()
        .create(service);
  }
}
