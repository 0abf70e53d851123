/*
 * Exposes DeleteAccountViewModel_HiltModules.KeyModule.provide as a Dagger Factory of Boolean, so
 * get always yields true, and create hands out one shared instance.
 */
package io.evvitra.support.feature.settings;

import dagger.internal.Factory;

public final class DeleteAccountViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  public DeleteAccountViewModel_HiltModules_KeyModule_ProvideFactory() {
  }

  @Override
  public Boolean get() {
    return provide();
  }

  public static DeleteAccountViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DeleteAccountViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Holder-class idiom: the shared instance is built when the JVM first initialises this class on
   * the first create call, without explicit locking.
   */
  private static final class InstanceHolder {
    static final DeleteAccountViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DeleteAccountViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
