/*
 * Holds NotificationsViewModel's fully qualified name as the lazy map key for the KeyModule entry.
 */
package io.evvitra.support.feature.notifications;

public final class NotificationsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static NotificationsViewModel keepFieldType;

  public static String lazyClassKeyName = "io.evvitra.support.feature.notifications.NotificationsViewModel";
}
