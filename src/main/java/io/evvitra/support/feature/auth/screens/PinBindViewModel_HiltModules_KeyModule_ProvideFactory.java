/*
 * Supplies PinBindViewModel's KeySet marker as a Factory of Boolean. create hands out one shared
 * instance from a holder class, which is initialised on first use. Both get and the static provide
 * forward to KeyModule.provide, which always yields true.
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
public final class PinBindViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PinBindViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PinBindViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final PinBindViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PinBindViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
