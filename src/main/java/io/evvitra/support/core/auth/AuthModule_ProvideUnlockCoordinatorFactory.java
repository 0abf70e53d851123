/*
 * Builds an UnlockCoordinator on demand: get() reads an ApiClient, KeystoreStore, BiometricService
 * and ActivityProvider from their providers and passes them to the static
 * provideUnlockCoordinator, which delegates to AuthModule.INSTANCE. Instances come only from
 * create() because the constructor is private. The coordinator it yields is one of the three
 * inputs the AuthSession factory in this package takes.
 */
package io.evvitra.support.core.auth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.storage.KeystoreStore;

public final class AuthModule_ProvideUnlockCoordinatorFactory implements Factory<UnlockCoordinator> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<KeystoreStore> keystoreProvider;

  private final Provider<BiometricService> biometricProvider;

  private final Provider<ActivityProvider> activityProvider;

  private AuthModule_ProvideUnlockCoordinatorFactory(Provider<ApiClient> apiProvider,
      Provider<KeystoreStore> keystoreProvider, Provider<BiometricService> biometricProvider,
      Provider<ActivityProvider> activityProvider) {
    this.apiProvider = apiProvider;
    this.keystoreProvider = keystoreProvider;
    this.biometricProvider = biometricProvider;
    this.activityProvider = activityProvider;
  }

  @Override
  public UnlockCoordinator get() {
    // Java evaluates these provider calls left to right, so the API client is obtained first and
    // the activity provider last; no result is cached, so each call runs the module method again.
    return provideUnlockCoordinator(apiProvider.get(), keystoreProvider.get(), biometricProvider.get(), activityProvider.get());
  }

  public static AuthModule_ProvideUnlockCoordinatorFactory create(Provider<ApiClient> apiProvider,
      Provider<KeystoreStore> keystoreProvider, Provider<BiometricService> biometricProvider,
      Provider<ActivityProvider> activityProvider) {
    return new AuthModule_ProvideUnlockCoordinatorFactory(apiProvider, keystoreProvider, biometricProvider, activityProvider);
  }

  public static UnlockCoordinator provideUnlockCoordinator(ApiClient api, KeystoreStore keystore,
      BiometricService biometric, ActivityProvider activityProvider) {
    // checkNotNullFromProvides throws instead of passing on a null coordinator from the module.
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideUnlockCoordinator(api, keystore, biometric, activityProvider));
  }
}
