/*
 * Holds PinBindViewModel's qualified name as the string key for its lazily keyed KeySet entry.
 */
package io.evvitra.support.feature.auth.screens;

public final class PinBindViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "io.evvitra.support.feature.auth.screens.PinBindViewModel";

  static PinBindViewModel keepFieldType;
}
