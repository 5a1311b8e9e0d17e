package org.callatra.bridge.android;

import android.app.Application;

import org.callatra.bridge.android.di.BridgeStudyComponent;
import org.callatra.bridge.android.di.DaggerBridgeStudyComponent;
import org.callatra.bridge.android.manager.BridgeManagerProvider;
import org.callatra.bridge.android.manager.DaggerBridgeManagerProvider;

/**
 * Builds the study-server client's object graph when the app starts and publishes it through
 * BridgeManagerProvider.getInstance(), before a subclass's own start-up runs after super.onCreate().
 */
public class BridgeApplication extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    BridgeStudyComponent bridgeStudyComponent = DaggerBridgeStudyComponent.builder()
        .applicationContext(getApplicationContext())
        .build();
    BridgeManagerProvider.init(DaggerBridgeManagerProvider.builder()
        .bridgeStudyComponent(bridgeStudyComponent)
        .applicationContext(getApplicationContext())
        .build());
    initStetho();
  }

  /**
   * Hook for the debug inspector. The inspector library is not part of this build, so nothing is
   * set up here; subclasses may override.
   */
  protected void initStetho() {
  }
}
