package org.callatra.bridge.rest.api;

import java.util.Map;

import org.callatra.bridge.rest.model.UserSessionInfo;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The study server's calls that need no session: sign up, ask for an e-mailed sign-in link, and
 * sign in with the link's e-mail and token.
 */
public interface PublicApi {

  /**
   * Body: study, email, password (may be null).
   */
  @POST("auth/signUp")
  Call<Void> signUp(@Body Map<String, String> signUp);

  /**
   * Body: study, email. The server e-mails a sign-in link with the e-mail and a token.
   */
  @POST("auth/email")
  Call<Void> requestEmailSignIn(@Body Map<String, String> emailSignInRequest);

  /**
   * Body: study, email, token.
   */
  @POST("auth/email/signIn")
  Call<UserSessionInfo> signInViaEmail(@Body Map<String, String> emailSignIn);
}
