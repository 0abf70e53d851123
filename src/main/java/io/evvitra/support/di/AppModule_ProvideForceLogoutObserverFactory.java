/*
 * Builds ForceLogoutObserver from a Context, a SocketService, an AuthSession and a ToastCenter.
 * get resolves them from their providers in that order on every call and passes them to
 * AppModule.INSTANCE.provideForceLogoutObserver. The result must be non-null, or
 * Preconditions.checkNotNullFromProvides throws. This class keeps no cached observer, so each get
 * calls the module method again, and any sharing comes from that method or from the providers.
 */
package io.evvitra.support.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.evvitra.support.ForceLogoutObserver;
import io.evvitra.support.core.auth.AuthSession;
import io.evvitra.support.core.designsystem.ToastCenter;
import io.evvitra.support.core.socket.SocketService;

public final class AppModule_ProvideForceLogoutObserverFactory implements Factory<ForceLogoutObserver> {
  private final Provider<Context> contextProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<AuthSession> sessionProvider;

  private final Provider<ToastCenter> toastsProvider;

  private AppModule_ProvideForceLogoutObserverFactory(Provider<Context> contextProvider,
      Provider<SocketService> socketProvider, Provider<AuthSession> sessionProvider,
      Provider<ToastCenter> toastsProvider) {
    this.contextProvider = contextProvider;
    this.socketProvider = socketProvider;
    this.sessionProvider = sessionProvider;
    this.toastsProvider = toastsProvider;
  }

  @Override
  public ForceLogoutObserver get() {
    // If any provider throws, the providers after it are not called and no observer is built.
    return provideForceLogoutObserver(contextProvider.get(), socketProvider.get(), sessionProvider.get(), toastsProvider.get());
  }

  public static AppModule_ProvideForceLogoutObserverFactory create(Provider<Context> contextProvider,
      Provider<SocketService> socketProvider, Provider<AuthSession> sessionProvider,
      Provider<ToastCenter> toastsProvider) {
    return new AppModule_ProvideForceLogoutObserverFactory(contextProvider, socketProvider, sessionProvider, toastsProvider);
  }

  public static ForceLogoutObserver provideForceLogoutObserver(Context context,
      SocketService socket, AuthSession session, ToastCenter toasts) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideForceLogoutObserver(context, socket, session, toasts));
  }
}
