/*
 * Holds OtpViewModel's qualified name as the string key for its lazily keyed KeySet entry.
 */
package io.evvitra.support.feature.auth.screens;

public final class OtpViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "io.evvitra.support.feature.auth.screens.OtpViewModel";

  static OtpViewModel keepFieldType;
}
