/*
 * Registers LocalePickerViewModel with Hilt by lazy class key in two maps: BindsModule maps the
 * key to the injected view model, so no runtime arguments are taken, and KeyModule adds the key to
 * the key set with a constant true, read through
 * LocalePickerViewModel_HiltModules_KeyModule_ProvideFactory.
 */
package io.evvitra.support.feature.settings;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class LocalePickerViewModel_HiltModules {
  private LocalePickerViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(LocalePickerViewModel.class)
    public abstract ViewModel binds(LocalePickerViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(LocalePickerViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
