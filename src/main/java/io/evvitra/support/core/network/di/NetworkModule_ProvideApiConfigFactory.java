/*
 * Turns the base URL string from its provider into an ApiConfig. Each get calls
 * NetworkModule.INSTANCE.provideApiConfig with that string.
 */
package io.evvitra.support.core.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.evvitra.support.core.network.ApiConfig;

public final class NetworkModule_ProvideApiConfigFactory implements Factory<ApiConfig> {
  private final Provider<String> baseUrlProvider;

  private NetworkModule_ProvideApiConfigFactory(Provider<String> baseUrlProvider) {
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public ApiConfig get() {
    return provideApiConfig(baseUrlProvider.get());
  }

  public static NetworkModule_ProvideApiConfigFactory create(Provider<String> baseUrlProvider) {
    return new NetworkModule_ProvideApiConfigFactory(baseUrlProvider);
  }

  public static ApiConfig provideApiConfig(String baseUrl) {
    // checkNotNullFromProvides throws if the module returns null, so neither get nor a direct call
    // to provideApiConfig ever yields a null config.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideApiConfig(baseUrl));
  }
}
