/*
 * Supplies NotificationsStore instances built from an ApiClient and a SocketService. create
 * captures both providers, get resolves them in that order on every call, and newInstance passes
 * them to the constructor. No instance is cached here, so each get call constructs a new store.
 */
package io.evvitra.support.feature.notifications;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.socket.SocketService;

public final class NotificationsStore_Factory implements Factory<NotificationsStore> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<SocketService> socketProvider;

  private NotificationsStore_Factory(Provider<ApiClient> apiProvider,
      Provider<SocketService> socketProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
  }

  @Override
  public NotificationsStore get() {
    return newInstance(apiProvider.get(), socketProvider.get());
  }

  public static NotificationsStore_Factory create(Provider<ApiClient> apiProvider,
      Provider<SocketService> socketProvider) {
    return new NotificationsStore_Factory(apiProvider, socketProvider);
  }

  public static NotificationsStore newInstance(ApiClient api, SocketService socket) {
    return new NotificationsStore(api, socket);
  }
}
