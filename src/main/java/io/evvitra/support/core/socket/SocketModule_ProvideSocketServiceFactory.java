/*
 * Supplies SocketService. Each get passes the base URL string from its provider to
 * SocketModule.INSTANCE.provideSocketService.
 */
package io.evvitra.support.core.socket;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class SocketModule_ProvideSocketServiceFactory implements Factory<SocketService> {
  private final Provider<String> baseUrlProvider;

  private SocketModule_ProvideSocketServiceFactory(Provider<String> baseUrlProvider) {
    this.baseUrlProvider = baseUrlProvider;
  }

  @Override
  public SocketService get() {
    return provideSocketService(baseUrlProvider.get());
  }

  public static SocketModule_ProvideSocketServiceFactory create(Provider<String> baseUrlProvider) {
    return new SocketModule_ProvideSocketServiceFactory(baseUrlProvider);
  }

  /**
   * Wraps the module result in checkNotNullFromProvides, which throws when the module returns null
   * instead of letting a null service be injected.
   */
  public static SocketService provideSocketService(String baseUrl) {
    return Preconditions.checkNotNullFromProvides(SocketModule.INSTANCE.provideSocketService(baseUrl));
  }
}
