/*
 * Registers UnlockViewModel with Hilt's view-model lookup through two bindings lazily keyed by its
 * class. BindsModule adds the view-model binding to the HiltViewModelMap. KeyModule adds a true
 * entry for the same class to the map's KeySet, which marks the class as injectable.
 */
package io.evvitra.support.feature.auth.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UnlockViewModel_HiltModules {
  private UnlockViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(UnlockViewModel.class)
    public abstract ViewModel binds(UnlockViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(UnlockViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
