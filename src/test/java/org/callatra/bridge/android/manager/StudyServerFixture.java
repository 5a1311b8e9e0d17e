package org.callatra.bridge.android.manager;

import android.net.Uri;

import java.util.List;

import org.joda.time.LocalDate;
import org.callatra.bridge.rest.model.ConsentSignature;
import org.callatra.bridge.rest.model.SharingScope;
import org.callatra.bridge.rest.model.UserSessionInfo;
import org.callatra.studyserver.StudyServer;

/**
 * Starts the stand-in study server on a free loopback port, points the graph that BridgeApplication
 * built at it, and signs participants up and in the way the app does.
 */
final class StudyServerFixture {

  static final String REQUIRED_CONSENT = "samsung-blood-pressure";

  final StudyServer server;

  final BridgeManagerProvider provider;

  StudyServerFixture() throws Exception {
    server = StudyServer.start(0);
    provider = BridgeManagerProvider.getInstance();
    provider.getBridgeConfig().setBaseUrl(server.getBaseUrl());
  }

  static ConsentSignature signature() {
    ConsentSignature signature = new ConsentSignature();
    signature.setName("Pat Doe");
    signature.setBirthdate(new LocalDate(1980, 12, 31));
    signature.setScope(SharingScope.ALL_QUALIFIED_RESEARCHERS);
    return signature;
  }

  /** The last link mailed to the address. */
  Uri lastLink(String email) {
    List<String> mail = server.getMail(email);
    return Uri.parse(mail.get(mail.size() - 1));
  }

  /** Signs in with the link's e-mail and token, as the app's deep-link screen does. */
  UserSessionInfo signInByLastLink(String email) {
    Uri link = lastLink(email);
    return provider.getAuthenticationManager()
        .signInViaEmailLink(link.getQueryParameter("email"), link.getQueryParameter("token"))
        .toBlocking().value();
  }

  /** Sign-up with the consent signed on the device, then sign-in by the mailed link. */
  UserSessionInfo signUpAndSignIn(String email) {
    provider.getConsentDao().putConsent(REQUIRED_CONSENT, signature());
    provider.getAuthenticationManager().signUp(email, null).await();
    return signInByLastLink(email);
  }

  void stop() {
    server.stop();
  }
}
