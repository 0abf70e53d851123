/*
 * Exposes the boolean from WallpaperPickerViewModel_HiltModules.KeyModule.provide() as a Dagger
 * Factory; get() calls the static provide(), and create() hands out one shared instance.
 */
package io.evvitra.support.feature.settings;

import dagger.internal.Factory;

public final class WallpaperPickerViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WallpaperPickerViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WallpaperPickerViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Nested holder builds the shared instance lazily, on the first create() call.
   */
  private static final class InstanceHolder {
    static final WallpaperPickerViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WallpaperPickerViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
