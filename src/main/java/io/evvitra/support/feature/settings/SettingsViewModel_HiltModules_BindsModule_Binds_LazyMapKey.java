/*
 * Holds SettingsViewModel's fully qualified name, the lazy map key for BindsModule.
 */
package io.evvitra.support.feature.settings;

public final class SettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static SettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "io.evvitra.support.feature.settings.SettingsViewModel";
}
