/*
 * Builds WallpaperPickerViewModel from AppPreferences: create stores the preferences provider,
 * each get asks it for a value and passes it to newInstance, which calls the constructor. The
 * provider is read on every get, so this class itself holds no AppPreferences.
 */
package io.evvitra.support.feature.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.storage.AppPreferences;

public final class WallpaperPickerViewModel_Factory implements Factory<WallpaperPickerViewModel> {
  private final Provider<AppPreferences> prefsProvider;

  private WallpaperPickerViewModel_Factory(Provider<AppPreferences> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public WallpaperPickerViewModel get() {
    return newInstance(prefsProvider.get());
  }

  public static WallpaperPickerViewModel_Factory create(Provider<AppPreferences> prefsProvider) {
    return new WallpaperPickerViewModel_Factory(prefsProvider);
  }

  public static WallpaperPickerViewModel newInstance(AppPreferences prefs) {
    return new WallpaperPickerViewModel(prefs);
  }
}
