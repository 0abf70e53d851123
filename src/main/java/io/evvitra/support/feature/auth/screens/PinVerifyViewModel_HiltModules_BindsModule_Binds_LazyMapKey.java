/*
 * Holds PinVerifyViewModel's fully qualified name as the string key for its lazily keyed binding.
 */
package io.evvitra.support.feature.auth.screens;

public final class PinVerifyViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "io.evvitra.support.feature.auth.screens.PinVerifyViewModel";

  static PinVerifyViewModel keepFieldType;
}
