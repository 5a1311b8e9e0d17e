/*
 * Wires the Bridge manager objects from two inputs, a BridgeStudyComponent and an Android Context,
 * both of which must be set on the Builder before build() succeeds. initialize() turns each
 * component getter into a Provider and feeds those providers into the manager factories. It wraps
 * each manager factory in DoubleCheck, so a manager is built on first request and then reused for
 * the life of this object. As a result, the activity, participant, survey and upload managers all
 * share one AuthenticationManager. Getters for component-owned objects, such as the DAOs and
 * BridgeConfig, go straight to the component on each call.
 */
package org.callatra.bridge.android.manager;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import org.callatra.bridge.android.BridgeConfig;
import org.callatra.bridge.android.di.BridgeStudyComponent;
import org.callatra.bridge.android.manager.dao.AccountDAO;
import org.callatra.bridge.android.manager.dao.ConsentDAO;
import org.callatra.bridge.android.manager.dao.UploadDAO;
import org.callatra.bridge.data.AndroidStudyUploadEncryptor;
import org.callatra.bridge.rest.ApiClientProvider;

public final class DaggerBridgeManagerProvider implements BridgeManagerProvider {
  /**
   * Cached provider. Every manager below receives this same provider, so they all get the one
   * AuthenticationManager instance it creates.
   */
  private Provider<AuthenticationManager> authenticationManagerProvider;

  /**
   * Wraps the fixed Context from the Builder so it can be passed where a Provider is expected,
   * here only to the ActivityManager factory.
   */
  private Provider<Context> applicationContextProvider;

  private Provider<ActivityManager> activityManagerProvider;

  /**
   * Plain copy of the same Context, returned as is by getApplicationContext() without going
   * through the provider.
   */
  private Context applicationContext;

  private Provider<ParticipantRecordManager> participantRecordManagerProvider;

  private Provider<SurveyManager> surveyManagerProvider;

  private Provider<UploadDAO> getUploadDAOProvider;

  /**
   * This field and the others typed as nested provider classes call the component anew on each
   * get() and do no caching of their own.
   */
  private StudyUploadEncryptorProvider getStudyUploadEncryptorProvider;

  private Provider<OkHttpClient> getS3OkHttp3ClientProvider;

  private Provider<UploadManager> uploadManagerProvider;

  private BridgeConfigProvider getBridgeConfigProvider;

  private ApiClientProviderProvider getApiClientProvider;

  private AccountDaoProvider getAccountDaoProvider;

  private ConsentDaoProvider getConsentDaoProvider;

  /**
   * Kept so the public getters for component-owned objects can call it directly.
   */
  private BridgeStudyComponent bridgeStudyComponent;

  /**
   * Private; reached only through Builder.build(), which has already rejected a missing component
   * or context.
   */
  private DaggerBridgeManagerProvider(Builder builder) {
    initialize(builder);
  }

  public static BridgeManagerProvider.Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here. Each Provider field must be assigned before it is passed to a factory,
   * because the factories capture the field's value at create() time, and a field read while still
   * null would hand null to the factory. Hence the component forwarders come first, then
   * AuthenticationManager, then the managers that depend on it.
   */
  private void initialize(final Builder builder) {
    this.bridgeStudyComponent = builder.bridgeStudyComponent;
    this.getBridgeConfigProvider =
        new BridgeConfigProvider(builder.bridgeStudyComponent);
    this.getApiClientProvider = new ApiClientProviderProvider(builder.bridgeStudyComponent);
    this.getAccountDaoProvider = new AccountDaoProvider(builder.bridgeStudyComponent);
    this.getConsentDaoProvider = new ConsentDaoProvider(builder.bridgeStudyComponent);
    // DoubleCheck makes this lazy, so nothing is built here. For example, the first
    // getActivityManager() call asks this provider, which builds AuthenticationManager from the
    // BridgeConfig, ApiClientProvider, AccountDAO and ConsentDAO pulled from the component; a
    // later getAuthenticationManager() returns that same object.
    this.authenticationManagerProvider =
        DoubleCheck.provider(
            AuthenticationManager_Factory.create(
                getBridgeConfigProvider,
                getApiClientProvider,
                getAccountDaoProvider,
                getConsentDaoProvider));
    this.applicationContextProvider = InstanceFactory.create(builder.applicationContext);
    this.activityManagerProvider =
        DoubleCheck.provider(
            ActivityManager_Factory.create(
                authenticationManagerProvider, applicationContextProvider));
    this.applicationContext = builder.applicationContext;
    this.participantRecordManagerProvider =
        DoubleCheck.provider(
            ParticipantRecordManager_Factory.create(
                getAccountDaoProvider, authenticationManagerProvider));
    this.surveyManagerProvider =
        DoubleCheck.provider(SurveyManager_Factory.create(authenticationManagerProvider));
    this.getStudyUploadEncryptorProvider =
        new StudyUploadEncryptorProvider(builder.bridgeStudyComponent);
    this.getUploadDAOProvider = new UploadDaoProvider(builder.bridgeStudyComponent);
    this.getS3OkHttp3ClientProvider =
        new S3OkHttp3ClientProvider(builder.bridgeStudyComponent);
    // The encryptor, upload DAO and OkHttpClient are fetched from the component only when
    // UploadManager is first built.
    this.uploadManagerProvider =
        DoubleCheck.provider(
            UploadManager_Factory.create(
                authenticationManagerProvider,
                getStudyUploadEncryptorProvider,
                getUploadDAOProvider,
                getS3OkHttp3ClientProvider));
  }

  /**
   * Asks the component each time rather than using getAccountDaoProvider. A null result throws
   * NullPointerException carrying the message below, and the other component-backed getters follow
   * the same pattern.
   */
  @Override
  public AccountDAO getAccountDao() {
    return Preconditions.checkNotNull(
        bridgeStudyComponent.getAccountDao(), "Cannot return null from a non-@Nullable component method");
  }

  /**
   * Builds the ActivityManager on first call, which may also build the shared
   * AuthenticationManager; later calls return the cached instance.
   */
  @Override
  public ActivityManager getActivityManager() {
    return activityManagerProvider.get();
  }

  @Override
  public ApiClientProvider getApiClientProvider() {
    return Preconditions.checkNotNull(
        bridgeStudyComponent.getApiClientProvider(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public AppConfigManager getAppConfigManager() {
    return Preconditions.checkNotNull(
        bridgeStudyComponent.getAppConfigManager(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public Context getApplicationContext() {
    return applicationContext;
  }

  @Override
  public AuthenticationManager getAuthenticationManager() {
    return authenticationManagerProvider.get();
  }

  @Override
  public BridgeConfig getBridgeConfig() {
    return Preconditions.checkNotNull(
        bridgeStudyComponent.getBridgeConfig(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public ConsentDAO getConsentDao() {
    return Preconditions.checkNotNull(
        bridgeStudyComponent.getConsentDao(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public ParticipantRecordManager getParticipantManager() {
    return participantRecordManagerProvider.get();
  }

  @Override
  public AndroidStudyUploadEncryptor getStudyUploadEncryptor() {
    return Preconditions.checkNotNull(
        bridgeStudyComponent.getStudyUploadEncryptor(), "Cannot return null from a non-@Nullable component method");
  }

  @Override
  public SurveyManager getSurveyManager() {
    return surveyManagerProvider.get();
  }

  @Override
  public UploadManager getUploadManager() {
    return uploadManagerProvider.get();
  }

  /**
   * Collects the two required inputs; builder() exposes it only through the
   * BridgeManagerProvider.Builder interface.
   */
  private static final class Builder implements BridgeManagerProvider.Builder {
    private BridgeStudyComponent bridgeStudyComponent;

    private Context applicationContext;

    @Override
    public BridgeManagerProvider build() {
      // Each missing input is reported by its class name, with the component checked first, so a
      // Builder with neither set fails on the component.
      if (bridgeStudyComponent == null) {
        throw new IllegalStateException(
            BridgeStudyComponent.class.getCanonicalName() + " must be set");
      }
      if (applicationContext == null) {
        throw new IllegalStateException(Context.class.getCanonicalName() + " must be set");
      }
      return new DaggerBridgeManagerProvider(this);
    }

    @Override
    public DaggerBridgeManagerProvider.Builder bridgeStudyComponent(BridgeStudyComponent component) {
      // Rejects null at once with NullPointerException, so a null never reaches build(); calling
      // again replaces the earlier value.
      this.bridgeStudyComponent = Preconditions.checkNotNull(component);
      return this;
    }

    @Override
    public Builder applicationContext(Context context) {
      this.applicationContext = Preconditions.checkNotNull(context);
      return this;
    }
  }

  /**
   * Defers to the component on every get() and turns a null result into NullPointerException; the
   * classes below follow the same shape for other component getters.
   */
  private static class BridgeConfigProvider implements Provider<BridgeConfig> {
    private final BridgeStudyComponent bridgeStudyComponent;

    BridgeConfigProvider(BridgeStudyComponent bridgeStudyComponent) {
      this.bridgeStudyComponent = bridgeStudyComponent;
    }

    @Override
    public BridgeConfig get() {
      return Preconditions.checkNotNull(
          bridgeStudyComponent.getBridgeConfig(),
          "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class ApiClientProviderProvider implements Provider<ApiClientProvider> {
    private final BridgeStudyComponent bridgeStudyComponent;

    ApiClientProviderProvider(BridgeStudyComponent bridgeStudyComponent) {
      this.bridgeStudyComponent = bridgeStudyComponent;
    }

    @Override
    public ApiClientProvider get() {
      return Preconditions.checkNotNull(
          bridgeStudyComponent.getApiClientProvider(),
          "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class AccountDaoProvider implements Provider<AccountDAO> {
    private final BridgeStudyComponent bridgeStudyComponent;

    AccountDaoProvider(BridgeStudyComponent bridgeStudyComponent) {
      this.bridgeStudyComponent = bridgeStudyComponent;
    }

    @Override
    public AccountDAO get() {
      return Preconditions.checkNotNull(
          bridgeStudyComponent.getAccountDao(),
          "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class ConsentDaoProvider implements Provider<ConsentDAO> {
    private final BridgeStudyComponent bridgeStudyComponent;

    ConsentDaoProvider(BridgeStudyComponent bridgeStudyComponent) {
      this.bridgeStudyComponent = bridgeStudyComponent;
    }

    @Override
    public ConsentDAO get() {
      return Preconditions.checkNotNull(
          bridgeStudyComponent.getConsentDao(),
          "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class StudyUploadEncryptorProvider implements Provider<AndroidStudyUploadEncryptor> {
    private final BridgeStudyComponent bridgeStudyComponent;

    StudyUploadEncryptorProvider(BridgeStudyComponent bridgeStudyComponent) {
      this.bridgeStudyComponent = bridgeStudyComponent;
    }

    @Override
    public AndroidStudyUploadEncryptor get() {
      return Preconditions.checkNotNull(
          bridgeStudyComponent.getStudyUploadEncryptor(),
          "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class UploadDaoProvider implements Provider<UploadDAO> {
    private final BridgeStudyComponent bridgeStudyComponent;

    UploadDaoProvider(BridgeStudyComponent bridgeStudyComponent) {
      this.bridgeStudyComponent = bridgeStudyComponent;
    }

    @Override
    public UploadDAO get() {
      return Preconditions.checkNotNull(
          bridgeStudyComponent.getUploadDAO(),
          "Cannot return null from a non-@Nullable component method");
    }
  }

  /**
   * Supplies the component's getS3OkHttp3Client() result, which here is passed only to the
   * UploadManager factory.
   */
  private static class S3OkHttp3ClientProvider implements Provider<OkHttpClient> {
    private final BridgeStudyComponent bridgeStudyComponent;

    S3OkHttp3ClientProvider(BridgeStudyComponent bridgeStudyComponent) {
      this.bridgeStudyComponent = bridgeStudyComponent;
    }

    @Override
    public OkHttpClient get() {
      return Preconditions.checkNotNull(
          bridgeStudyComponent.getS3OkHttp3Client(),
          "Cannot return null from a non-@Nullable component method");
    }
  }
}
