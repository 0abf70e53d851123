/*
 * Registers ActivityViewModel with Hilt's view-model lookup through two map bindings keyed lazily
 * by its class. BindsModule puts the view-model binding into the HiltViewModelMap. KeyModule adds
 * an entry for the same class to that map's KeySet, which marks it as an injectable view model.
 */
package io.evvitra.support.feature.activity;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ActivityViewModel_HiltModules {
  private ActivityViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(ActivityViewModel.class)
    public abstract ViewModel binds(ActivityViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(ActivityViewModel.class)
    public static boolean provide() {
      // The Boolean value is a constant marker; the class key is what carries the information.
      return true;
    }
  }
}
