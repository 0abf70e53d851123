/*
 * Builds BanController from an ApiClient and a SocketService. get resolves both from their
 * providers, client first, then hands them to AppModule.INSTANCE.provideBanController.
 * Preconditions.checkNotNullFromProvides turns a null result into an exception.
 */
package io.evvitra.support.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.evvitra.support.BanController;
import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.socket.SocketService;

public final class AppModule_ProvideBanControllerFactory implements Factory<BanController> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<SocketService> socketProvider;

  private AppModule_ProvideBanControllerFactory(Provider<ApiClient> apiProvider,
      Provider<SocketService> socketProvider) {
    this.apiProvider = apiProvider;
    this.socketProvider = socketProvider;
  }

  @Override
  public BanController get() {
    return provideBanController(apiProvider.get(), socketProvider.get());
  }

  public static AppModule_ProvideBanControllerFactory create(Provider<ApiClient> apiProvider,
      Provider<SocketService> socketProvider) {
    return new AppModule_ProvideBanControllerFactory(apiProvider, socketProvider);
  }

  /**
   * Static, so a caller that already holds the client and socket can build the controller without
   * providers. Each call goes through the module method again, so whether the controller is shared
   * depends on that method.
   */
  public static BanController provideBanController(ApiClient api, SocketService socket) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideBanController(api, socket));
  }
}
