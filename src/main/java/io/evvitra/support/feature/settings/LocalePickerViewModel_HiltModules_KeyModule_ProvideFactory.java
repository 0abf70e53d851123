/*
 * Wraps LocalePickerViewModel_HiltModules.KeyModule.provide in a Dagger Factory of Boolean; get
 * boxes its constant true, and create returns one shared instance.
 */
package io.evvitra.support.feature.settings;

import dagger.internal.Factory;

public final class LocalePickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  public LocalePickerViewModel_HiltModules_KeyModule_ProvideFactory() {
  }

  @Override
  public Boolean get() {
    return provide();
  }

  public static LocalePickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return LocalePickerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The shared instance is created lazily, when this nested class is first initialised by a create
   * call, and the JVM's class initialisation makes that happen once.
   */
  private static final class InstanceHolder {
    static final LocalePickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new LocalePickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
