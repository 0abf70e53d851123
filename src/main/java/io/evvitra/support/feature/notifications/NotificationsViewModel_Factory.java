/*
 * Builds a NotificationsViewModel from a NotificationsStore: each get asks the store provider for
 * a store and hands it to newInstance. Whether view models share one store depends on the store
 * provider passed to create, since this class keeps only the provider.
 */
package io.evvitra.support.feature.notifications;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class NotificationsViewModel_Factory implements Factory<NotificationsViewModel> {
  private final Provider<NotificationsStore> storeProvider;

  private NotificationsViewModel_Factory(Provider<NotificationsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public NotificationsViewModel get() {
    return newInstance(storeProvider.get());
  }

  public static NotificationsViewModel_Factory create(Provider<NotificationsStore> storeProvider) {
    return new NotificationsViewModel_Factory(storeProvider);
  }

  public static NotificationsViewModel newInstance(NotificationsStore store) {
    return new NotificationsViewModel(store);
  }
}
