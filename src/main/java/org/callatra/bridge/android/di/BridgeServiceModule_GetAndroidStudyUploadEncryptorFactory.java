/*
 * Adapts BridgeServiceModule.getAndroidStudyUploadEncryptor to Dagger's Factory interface. The
 * module and the config provider are fixed at construction. get() hands them to provideInstance,
 * which resolves the config and calls the proxy method, and that method calls the module and
 * rejects a null result. The static create, provideInstance and proxy methods let the component
 * build or use this path without calling the constructor itself.
 */
package org.callatra.bridge.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.data.AndroidStudyUploadEncryptor;

/**
 * Builds the upload encryptor from the module and the config on each get(). The component wraps it
 * in DoubleCheck to keep one.
 */
public final class BridgeServiceModule_GetAndroidStudyUploadEncryptorFactory
    implements Factory<AndroidStudyUploadEncryptor> {
  /**
   * Needed because getAndroidStudyUploadEncryptor is an instance method of the module.
   */
  private final BridgeServiceModule module;

  private final Provider<BridgeConfig> bridgeConfigProvider;

  public BridgeServiceModule_GetAndroidStudyUploadEncryptorFactory(
      BridgeServiceModule module, Provider<BridgeConfig> bridgeConfigProvider) {
    this.module = module;
    this.bridgeConfigProvider = bridgeConfigProvider;
  }

  @Override
  public AndroidStudyUploadEncryptor get() {
    return provideInstance(module, bridgeConfigProvider);
  }

  public static AndroidStudyUploadEncryptor provideInstance(
      BridgeServiceModule module, Provider<BridgeConfig> bridgeConfigProvider) {
    // The config is taken from its provider at this moment, not at construction. With
    // BridgeConfig_Factory unwrapped, each call would read the settings again.
    return proxyGetAndroidStudyUploadEncryptor(module, bridgeConfigProvider.get());
  }

  public static BridgeServiceModule_GetAndroidStudyUploadEncryptorFactory create(
      BridgeServiceModule module, Provider<BridgeConfig> bridgeConfigProvider) {
    return new BridgeServiceModule_GetAndroidStudyUploadEncryptorFactory(
        module, bridgeConfigProvider);
  }

  public static AndroidStudyUploadEncryptor proxyGetAndroidStudyUploadEncryptor(
      BridgeServiceModule instance, BridgeConfig bridgeConfig) {
    // A null from the module method throws NullPointerException with this message, so no caller
    // receives a null encryptor.
    return Preconditions.checkNotNull(
        instance.getAndroidStudyUploadEncryptor(bridgeConfig),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
