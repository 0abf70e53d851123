/*
 * Holds WallpaperPickerViewModel's fully qualified name, the lazy map key for the BindsModule
 * binding.
 */
package io.evvitra.support.feature.settings;

public final class WallpaperPickerViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static WallpaperPickerViewModel keepFieldType;

  public static String lazyClassKeyName = "io.evvitra.support.feature.settings.WallpaperPickerViewModel";
}
