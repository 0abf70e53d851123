/*
 * Supplies ApiClient objects. On each get it resolves an ApiConfig and a KeystoreStore from their
 * providers and hands both to NetworkModule.INSTANCE.provideApiClient. The result passes through
 * Preconditions.checkNotNullFromProvides, so a null from the module method fails right here
 * instead of reaching the class that receives the client.
 */
package io.evvitra.support.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.network.ApiConfig;
import io.evvitra.support.core.storage.KeystoreStore;

public final class NetworkModule_ProvideApiClientFactory implements Factory<ApiClient> {
  private final Provider<ApiConfig> configProvider;

  private final Provider<KeystoreStore> keystoreProvider;

  private NetworkModule_ProvideApiClientFactory(Provider<ApiConfig> configProvider,
      Provider<KeystoreStore> keystoreProvider) {
    this.configProvider = configProvider;
    this.keystoreProvider = keystoreProvider;
  }

  @Override
  public ApiClient get() {
    // Java evaluates arguments left to right, so the config is resolved before the keystore.
    // Nothing is cached here, so sharing is decided by the providers and the module method.
    return provideApiClient(configProvider.get(), keystoreProvider.get());
  }

  public static NetworkModule_ProvideApiClientFactory create(Provider<ApiConfig> configProvider,
      Provider<KeystoreStore> keystoreProvider) {
    return new NetworkModule_ProvideApiClientFactory(configProvider, keystoreProvider);
  }

  public static ApiClient provideApiClient(ApiConfig config, KeystoreStore keystore) {
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApiClient(config, keystore));
  }
}
