/*
 * Holds ActivityViewModel's qualified name as the string key for its lazily keyed KeySet entry.
 */
package io.evvitra.support.feature.activity;

public final class ActivityViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "io.evvitra.support.feature.activity.ActivityViewModel";

  static ActivityViewModel keepFieldType;
}
