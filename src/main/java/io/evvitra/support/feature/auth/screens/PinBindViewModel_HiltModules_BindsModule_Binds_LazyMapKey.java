/*
 * Holds PinBindViewModel's qualified name as the string key for its lazily keyed binding.
 */
package io.evvitra.support.feature.auth.screens;

public final class PinBindViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "io.evvitra.support.feature.auth.screens.PinBindViewModel";

  static PinBindViewModel keepFieldType;
}
