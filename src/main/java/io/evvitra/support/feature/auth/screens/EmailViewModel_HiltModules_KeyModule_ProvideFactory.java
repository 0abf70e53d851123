/*
 * Supplies EmailViewModel's KeySet marker as a Factory of Boolean. create returns one shared
 * instance held in a holder class, which is initialised on first access. Both get and the static
 * provide delegate to KeyModule.provide, which always returns true.
 */
package io.evvitra.support.feature.auth.screens;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class EmailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EmailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EmailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final EmailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EmailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
