package org.callatra.bridge.android;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each get() reads the settings anew into a new BridgeConfig. The component wraps this factory in
 * DoubleCheck to keep one.
 */
public final class BridgeConfig_Factory implements Factory<BridgeConfig> {
  private final Provider<Context> contextProvider;

  public BridgeConfig_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BridgeConfig get() {
    return provideInstance(contextProvider);
  }

  public static BridgeConfig provideInstance(Provider<Context> contextProvider) {
    return new BridgeConfig(contextProvider.get());
  }

  public static BridgeConfig_Factory create(Provider<Context> contextProvider) {
    return new BridgeConfig_Factory(contextProvider);
  }

  public static BridgeConfig newBridgeConfig(Context context) {
    return new BridgeConfig(context);
  }
}
