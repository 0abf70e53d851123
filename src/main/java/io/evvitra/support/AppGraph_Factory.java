/*
 * Builds an AppGraph from twelve collaborators, each supplied through its own Dagger Provider. The
 * static create method only stores the providers, and nothing is resolved until get() runs. get()
 * pulls one value from every provider and passes them, in a fixed order, to newInstance, which
 * calls the AppGraph constructor. Callers that already hold the twelve objects can skip the
 * providers and call newInstance directly. The factory keeps no other state, so whether two get()
 * calls share a collaborator depends only on how each provider is bound.
 */
package io.evvitra.support;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.auth.AuthSession;
import io.evvitra.support.core.auth.BiometricService;
import io.evvitra.support.core.auth.UnlockCoordinator;
import io.evvitra.support.core.designsystem.ThemeManager;
import io.evvitra.support.core.designsystem.ToastCenter;
import io.evvitra.support.core.push.PushService;
import io.evvitra.support.core.socket.SocketService;
import io.evvitra.support.core.storage.KeystoreStore;
import io.evvitra.support.feature.notifications.NotificationsStore;
import io.evvitra.support.feature.tickets.TicketsStore;

/**
 * Holds one provider per AppGraph constructor parameter, kept in final fields so the set of
 * suppliers cannot change after the factory is built.
 */
public final class AppGraph_Factory implements Factory<AppGraph> {
  private final Provider<AuthSession> sessionProvider;

  private final Provider<SocketService> socketProvider;

  private final Provider<PushService> pushProvider;

  private final Provider<ToastCenter> toastsProvider;

  private final Provider<ThemeManager> themeManagerProvider;

  private final Provider<BanController> banProvider;

  private final Provider<KeystoreStore> keystoreProvider;

  private final Provider<BiometricService> biometricProvider;

  private final Provider<UnlockCoordinator> unlockCoordinatorProvider;

  private final Provider<TicketsStore> ticketsStoreProvider;

  private final Provider<NotificationsStore> notificationsStoreProvider;

  private final Provider<ForceLogoutObserver> forceLogoutObserverProvider;

  /**
   * Private so that create is the only way to build the factory; the twelve providers are kept as
   * given, with no null checks and no calls on them yet.
   */
  private AppGraph_Factory(Provider<AuthSession> sessionProvider,
      Provider<SocketService> socketProvider, Provider<PushService> pushProvider,
      Provider<ToastCenter> toastsProvider, Provider<ThemeManager> themeManagerProvider,
      Provider<BanController> banProvider, Provider<KeystoreStore> keystoreProvider,
      Provider<BiometricService> biometricProvider,
      Provider<UnlockCoordinator> unlockCoordinatorProvider,
      Provider<TicketsStore> ticketsStoreProvider,
      Provider<NotificationsStore> notificationsStoreProvider,
      Provider<ForceLogoutObserver> forceLogoutObserverProvider) {
    this.sessionProvider = sessionProvider;
    this.socketProvider = socketProvider;
    this.pushProvider = pushProvider;
    this.toastsProvider = toastsProvider;
    this.themeManagerProvider = themeManagerProvider;
    this.banProvider = banProvider;
    this.keystoreProvider = keystoreProvider;
    this.biometricProvider = biometricProvider;
    this.unlockCoordinatorProvider = unlockCoordinatorProvider;
    this.ticketsStoreProvider = ticketsStoreProvider;
    this.notificationsStoreProvider = notificationsStoreProvider;
    this.forceLogoutObserverProvider = forceLogoutObserverProvider;
  }

  @Override
  public AppGraph get() {
    // Each call asks all twelve providers again, in constructor order from AuthSession to
    // ForceLogoutObserver; if any provider throws, no AppGraph is built. The argument types are
    // all distinct, so a swapped position would not type-check.
    return newInstance(sessionProvider.get(), socketProvider.get(), pushProvider.get(), toastsProvider.get(), themeManagerProvider.get(), banProvider.get(), keystoreProvider.get(), biometricProvider.get(), unlockCoordinatorProvider.get(), ticketsStoreProvider.get(), notificationsStoreProvider.get(), forceLogoutObserverProvider.get());
  }

  /**
   * Public entry point for wiring the factory; it only captures the providers, so a provider that
   * would fail goes unnoticed until get() runs.
   */
  public static AppGraph_Factory create(Provider<AuthSession> sessionProvider,
      Provider<SocketService> socketProvider, Provider<PushService> pushProvider,
      Provider<ToastCenter> toastsProvider, Provider<ThemeManager> themeManagerProvider,
      Provider<BanController> banProvider, Provider<KeystoreStore> keystoreProvider,
      Provider<BiometricService> biometricProvider,
      Provider<UnlockCoordinator> unlockCoordinatorProvider,
      Provider<TicketsStore> ticketsStoreProvider,
      Provider<NotificationsStore> notificationsStoreProvider,
      Provider<ForceLogoutObserver> forceLogoutObserverProvider) {
    return new AppGraph_Factory(sessionProvider, socketProvider, pushProvider, toastsProvider, themeManagerProvider, banProvider, keystoreProvider, biometricProvider, unlockCoordinatorProvider, ticketsStoreProvider, notificationsStoreProvider, forceLogoutObserverProvider);
  }

  /**
   * Shared by get() and by callers holding ready instances; it forwards the twelve arguments
   * unchanged, so the constructor receives exactly what was passed, nulls included.
   */
  public static AppGraph newInstance(AuthSession session, SocketService socket, PushService push,
      ToastCenter toasts, ThemeManager themeManager, BanController ban, KeystoreStore keystore,
      BiometricService biometric, UnlockCoordinator unlockCoordinator, TicketsStore ticketsStore,
      NotificationsStore notificationsStore, ForceLogoutObserver forceLogoutObserver) {
    return new AppGraph(session, socket, push, toasts, themeManager, ban, keystore, biometric, unlockCoordinator, ticketsStore, notificationsStore, forceLogoutObserver);
  }
}
