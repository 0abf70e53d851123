/*
 * Holds WallpaperPickerViewModel's qualified class name as a map key string; keepFieldType
 * declares a field of that type.
 */
package io.evvitra.support.feature.settings;

public final class WallpaperPickerViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static WallpaperPickerViewModel keepFieldType;

  public static String lazyClassKeyName = "io.evvitra.support.feature.settings.WallpaperPickerViewModel";
}
