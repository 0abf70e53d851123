/*
 * Holds ActivityViewModel's qualified name as the string key for its lazily keyed binding.
 */
package io.evvitra.support.feature.activity;

public final class ActivityViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "io.evvitra.support.feature.activity.ActivityViewModel";

  static ActivityViewModel keepFieldType;
}
