/*
 * Registers PinVerifyViewModel with Hilt's view-model lookup through two bindings lazily keyed by
 * its class. BindsModule places the view-model binding into the HiltViewModelMap. KeyModule places
 * a constant true under the same key into the map's KeySet, which marks the class as injectable.
 */
package io.evvitra.support.feature.auth.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PinVerifyViewModel_HiltModules {
  private PinVerifyViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(PinVerifyViewModel.class)
    public abstract ViewModel binds(PinVerifyViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(PinVerifyViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
