/*
 * Builds an AuthSession on demand: get() pulls an ApiClient, KeystoreStore and UnlockCoordinator
 * from their providers and hands them to the static provideAuthSession, which delegates to
 * AuthModule.INSTANCE. The constructor is private, so instances come only from create().
 */
package io.evvitra.support.core.auth;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.storage.KeystoreStore;

public final class AuthModule_ProvideAuthSessionFactory implements Factory<AuthSession> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<KeystoreStore> keystoreProvider;

  private final Provider<UnlockCoordinator> unlockCoordinatorProvider;

  private AuthModule_ProvideAuthSessionFactory(Provider<ApiClient> apiProvider,
      Provider<KeystoreStore> keystoreProvider, Provider<UnlockCoordinator> unlockCoordinatorProvider) {
    this.apiProvider = apiProvider;
    this.keystoreProvider = keystoreProvider;
    this.unlockCoordinatorProvider = unlockCoordinatorProvider;
  }

  @Override
  public AuthSession get() {
    // Nothing is cached here; every call asks each provider again and runs the module method
    // again, so any reuse of a session depends on how the providers and module are scoped.
    return provideAuthSession(apiProvider.get(), keystoreProvider.get(), unlockCoordinatorProvider.get());
  }

  public static AuthModule_ProvideAuthSessionFactory create(Provider<ApiClient> apiProvider,
      Provider<KeystoreStore> keystoreProvider, Provider<UnlockCoordinator> unlockCoordinatorProvider) {
    return new AuthModule_ProvideAuthSessionFactory(apiProvider, keystoreProvider, unlockCoordinatorProvider);
  }

  public static AuthSession provideAuthSession(ApiClient api, KeystoreStore keystore,
      UnlockCoordinator unlockCoordinator) {
    // A null from the module method is rejected with a NullPointerException rather than returned
    // to the caller.
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideAuthSession(api, keystore, unlockCoordinator));
  }
}
