/*
 * Builds TicketsStore objects for Dagger from ApiClient and SocketService providers; each get()
 * constructs a fresh store, so the factory caches nothing itself.
 */
package io.evvitra.support.feature.tickets;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.socket.SocketService;

public final class TicketsStore_Factory implements Factory<TicketsStore> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<SocketService> socketProvider;

  private TicketsStore_Factory(Provider<ApiClient> apiProvider,
      Provider<SocketService> socketProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
  }

  @Override
  public TicketsStore get() {
    // The ApiClient is fetched before the SocketService, so any work those providers do runs in
    // that order.
    return newInstance(apiProvider.get(), socketProvider.get());
  }

  public static TicketsStore_Factory create(Provider<ApiClient> apiProvider,
      Provider<SocketService> socketProvider) {
    return new TicketsStore_Factory(apiProvider, socketProvider);
  }

  /**
   * Builds a store straight from ready instances, without going through the providers.
   */
  public static TicketsStore newInstance(ApiClient api, SocketService socket) {
    return new TicketsStore(api, socket);
  }
}
