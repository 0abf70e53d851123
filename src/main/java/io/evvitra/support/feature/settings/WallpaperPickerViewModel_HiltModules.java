/*
 * Registers WallpaperPickerViewModel with Hilt under a lazy class key: BindsModule maps the key to
 * the injected view model, which takes no runtime arguments, and KeyModule puts the same key into
 * the key set with a constant true so the lookup knows the class is available.
 */
package io.evvitra.support.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WallpaperPickerViewModel_HiltModules {
  private WallpaperPickerViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(WallpaperPickerViewModel.class)
    public abstract ViewModel binds(WallpaperPickerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(WallpaperPickerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
