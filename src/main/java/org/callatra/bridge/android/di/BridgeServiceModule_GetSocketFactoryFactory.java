/*
 * Adapts BridgeServiceModule.getSocketFactory to Dagger's Factory interface. get(),
 * provideInstance and the proxy method form a chain that ends in the module call plus a null
 * check. The factory takes no providers because the module method has no parameters.
 */
package org.callatra.bridge.android.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.net.SocketFactory;

/**
 * Asks the module for the socket factory on each get(). The component wraps it in DoubleCheck.
 */
public final class BridgeServiceModule_GetSocketFactoryFactory implements Factory<SocketFactory> {
  private final BridgeServiceModule module;

  public BridgeServiceModule_GetSocketFactoryFactory(BridgeServiceModule module) {
    this.module = module;
  }

  @Override
  public SocketFactory get() {
    return provideInstance(module);
  }

  public static SocketFactory provideInstance(BridgeServiceModule module) {
    return proxyGetSocketFactory(module);
  }

  public static BridgeServiceModule_GetSocketFactoryFactory create(BridgeServiceModule module) {
    return new BridgeServiceModule_GetSocketFactoryFactory(module);
  }

  public static SocketFactory proxyGetSocketFactory(BridgeServiceModule instance) {
    // A null from the module method becomes a NullPointerException carrying this message.
    return Preconditions.checkNotNull(
        instance.getSocketFactory(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
