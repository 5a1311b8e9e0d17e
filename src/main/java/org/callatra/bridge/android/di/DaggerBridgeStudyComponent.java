/*
 * Wires the study's shared objects into one container. A Builder takes the application Context and
 * fills in default modules, then the constructor builds a chain of providers that the getters read
 * from. Every provider except the Context one is wrapped in DoubleCheck, so each object is created
 * on its first request and the same instance is returned for the life of this component.
 * Dependencies grow outward from the Context and the socket factory: configuration and the DAOs
 * need only the Context, the API client provider combines Context, configuration and sockets, and
 * the public API and app-config manager sit on top of that.
 */
package org.callatra.bridge.android.di;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;
import javax.net.SocketFactory;

import okhttp3.OkHttpClient;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.BridgeConfig_Factory;
import org.callatra.bridge.android.manager.AppConfigManager;
import org.callatra.bridge.android.manager.AppConfigManager_Factory;
import org.callatra.bridge.android.manager.dao.AccountDAO;
import org.callatra.bridge.android.manager.dao.AccountDAO_Factory;
import org.callatra.bridge.android.manager.dao.AppConfigDAO;
import org.callatra.bridge.android.manager.dao.AppConfigDAO_Factory;
import org.callatra.bridge.android.manager.dao.ConsentDAO;
import org.callatra.bridge.android.manager.dao.ConsentDAO_Factory;
import org.callatra.bridge.android.manager.dao.UploadDAO;
import org.callatra.bridge.android.manager.dao.UploadDAO_Factory;
import org.callatra.bridge.data.AndroidStudyUploadEncryptor;
import org.callatra.bridge.rest.ApiClientProvider;
import org.callatra.bridge.rest.api.PublicApi;

public final class DaggerBridgeStudyComponent implements BridgeStudyComponent {
  private Provider<Context> applicationContextProvider;

  private Provider<AccountDAO> accountDAOProvider;

  private Provider<BridgeConfig> bridgeConfigProvider;

  private Provider<SocketFactory> getSocketFactoryProvider;

  private Provider<ApiClientProvider> getApiClientProvider;

  private Provider<AppConfigDAO> appConfigDAOProvider;

  private Provider<PublicApi> providePublicApiProvider;

  private Provider<AppConfigManager> appConfigManagerProvider;

  private Provider<ConsentDAO> consentDAOProvider;

  private Provider<UploadDAO> uploadDAOProvider;

  private Provider<AndroidStudyUploadEncryptor>
      getAndroidStudyUploadEncryptorProvider;

  private Provider<OkHttpClient> getS3OkHttp3ClientProvider;

  /**
   * Construction goes only through the Builder, which has already ensured both modules and the
   * Context are present.
   */
  private DaggerBridgeStudyComponent(Builder builder) {
    initialize(builder);
  }

  public static BridgeStudyComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider field is assigned before any factory that takes it as an
   * argument, because the factories capture the field value when created. Moving the
   * bridgeConfigProvider line below getApiClientProvider, for example, would pass null into that
   * factory.
   */
  private void initialize(final Builder builder) {

    // The Context is wrapped as it is rather than through DoubleCheck, since it is already a
    // single existing instance.
    this.applicationContextProvider = InstanceFactory.create(builder.applicationContext);
    this.accountDAOProvider = DoubleCheck.provider(
        AccountDAO_Factory.create(applicationContextProvider));
    this.bridgeConfigProvider = DoubleCheck.provider(
        BridgeConfig_Factory.create(applicationContextProvider));
    // One socket factory instance is shared by the API client provider and the S3 HTTP client.
    this.getSocketFactoryProvider = DoubleCheck.provider(
        BridgeServiceModule_GetSocketFactoryFactory.create(builder.bridgeServiceModule));
    this.getApiClientProvider = DoubleCheck.provider(
        BridgeServiceModule_GetApiClientProviderFactory.create(
            builder.bridgeServiceModule,
            applicationContextProvider,
            bridgeConfigProvider,
            getSocketFactoryProvider));
    this.appConfigDAOProvider = DoubleCheck.provider(
        AppConfigDAO_Factory.create(applicationContextProvider));
    // PublicApi comes from the cached ApiClientProvider, so it depends indirectly on the Context,
    // the configuration and the socket factory.
    this.providePublicApiProvider = DoubleCheck.provider(
        BridgeServiceModule_ProvidePublicApiFactory.create(getApiClientProvider));
    this.appConfigManagerProvider = DoubleCheck.provider(
        AppConfigManager_Factory.create(
            appConfigDAOProvider, providePublicApiProvider, bridgeConfigProvider));
    this.consentDAOProvider = DoubleCheck.provider(
        ConsentDAO_Factory.create(applicationContextProvider));
    this.uploadDAOProvider =
        DoubleCheck.provider(UploadDAO_Factory.create(applicationContextProvider));
    this.getAndroidStudyUploadEncryptorProvider =
        DoubleCheck.provider(
            BridgeServiceModule_GetAndroidStudyUploadEncryptorFactory.create(
                builder.bridgeServiceModule, bridgeConfigProvider));
    this.getS3OkHttp3ClientProvider =
        DoubleCheck.provider(
            S3Module_GetS3OkHttp3ClientFactory.create(builder.s3Module, getSocketFactoryProvider));
  }

  /**
   * Each getter delegates to its provider. The first call builds the object and any dependencies
   * not yet built, and later calls return the cached instance.
   */
  @Override
  public AccountDAO getAccountDao() {
    return accountDAOProvider.get();
  }

  @Override
  public ApiClientProvider getApiClientProvider() {
    return getApiClientProvider.get();
  }

  @Override
  public AppConfigManager getAppConfigManager() {
    return appConfigManagerProvider.get();
  }

  @Override
  public BridgeConfig getBridgeConfig() {
    return bridgeConfigProvider.get();
  }

  @Override
  public ConsentDAO getConsentDao() {
    return consentDAOProvider.get();
  }

  @Override
  public UploadDAO getUploadDAO() {
    return uploadDAOProvider.get();
  }

  @Override
  public AndroidStudyUploadEncryptor getStudyUploadEncryptor() {
    return getAndroidStudyUploadEncryptorProvider.get();
  }

  @Override
  public OkHttpClient getS3OkHttp3Client() {
    return getS3OkHttp3ClientProvider.get();
  }

  /**
   * bridgeServiceModule and s3Module have no setter in this class, so build always fills them with
   * new default instances.
   */
  private static final class Builder implements BridgeStudyComponent.Builder {
    private BridgeServiceModule bridgeServiceModule;

    private S3Module s3Module;

    private Context applicationContext;

    @Override
    public BridgeStudyComponent build() {
      // Missing modules are replaced by defaults, but a missing Context cannot be defaulted, so
      // build fails with an IllegalStateException naming android.content.Context.
      if (bridgeServiceModule == null) {
        this.bridgeServiceModule = new BridgeServiceModule();
      }
      if (s3Module == null) {
        this.s3Module = new S3Module();
      }
      if (applicationContext == null) {
        throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
      }
      return new DaggerBridgeStudyComponent(this);
    }

    @Override
    public Builder applicationContext(Context applicationContext) {
      // Null is rejected when the Context is set, so build later sees either a valid Context or
      // none at all.
      this.applicationContext = Preconditions.checkNotNull(applicationContext);
      return this;
    }
  }
}
