/*
 * Holds LocalePickerViewModel's fully qualified name as the lazy map key for the KeyModule entry.
 */
package io.evvitra.support.feature.settings;

public final class LocalePickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static LocalePickerViewModel keepFieldType;

  public static String lazyClassKeyName = "io.evvitra.support.feature.settings.LocalePickerViewModel";
}
