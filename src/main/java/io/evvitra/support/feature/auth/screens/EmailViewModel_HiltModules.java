/*
 * Registers EmailViewModel with Hilt's view-model lookup through two map bindings keyed lazily by
 * its class. BindsModule places the view-model binding in the HiltViewModelMap. KeyModule adds a
 * true entry for the same class to the map's KeySet, which marks it as injectable.
 */
package io.evvitra.support.feature.auth.screens;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class EmailViewModel_HiltModules {
  private EmailViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap
    @LazyClassKey(EmailViewModel.class)
    public abstract ViewModel binds(EmailViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(EmailViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
