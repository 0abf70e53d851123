/*
 * Builds LocalePickerViewModel from a Context: create keeps the Context provider, each get pulls a
 * Context from it and passes it to newInstance, and newInstance alone can construct the view model
 * from an explicit Context.
 */
package io.evvitra.support.feature.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LocalePickerViewModel_Factory implements Factory<LocalePickerViewModel> {
  private final Provider<Context> contextProvider;

  private LocalePickerViewModel_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public LocalePickerViewModel get() {
    return newInstance(contextProvider.get());
  }

  public static LocalePickerViewModel_Factory create(Provider<Context> contextProvider) {
    return new LocalePickerViewModel_Factory(contextProvider);
  }

  public static LocalePickerViewModel newInstance(Context context) {
    return new LocalePickerViewModel(context);
  }
}
