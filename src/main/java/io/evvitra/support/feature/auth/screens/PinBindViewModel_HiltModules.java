/*
 * Registers PinBindViewModel with Hilt's view-model lookup through two bindings lazily keyed by
 * its class. BindsModule adds the view-model binding to the HiltViewModelMap. KeyModule adds a
 * true entry for the same class to that map's KeySet, which marks the class as injectable.
 */
package io.evvitra.support.feature.auth.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class PinBindViewModel_HiltModules {
  private PinBindViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(PinBindViewModel.class)
    public abstract ViewModel binds(PinBindViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(PinBindViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
