/*
 * Supplies VoiceConfigProvider objects to Dagger. Each get pulls an ApiConfig from the held
 * provider and passes it to newInstance, so every call builds a new VoiceConfigProvider.
 */
package io.evvitra.support.core.network;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VoiceConfigProvider_Factory implements Factory<VoiceConfigProvider> {
  private final Provider<ApiConfig> configProvider;

  private VoiceConfigProvider_Factory(Provider<ApiConfig> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public VoiceConfigProvider get() {
    return newInstance(configProvider.get());
  }

  public static VoiceConfigProvider_Factory create(Provider<ApiConfig> configProvider) {
    return new VoiceConfigProvider_Factory(configProvider);
  }

  /**
   * Static, so a caller that already holds an ApiConfig can build the object without going through
   * a provider.
   */
  public static VoiceConfigProvider newInstance(ApiConfig config) {
    return new VoiceConfigProvider(config);
  }
}
