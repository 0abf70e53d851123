/*
 * Supplies AppPreferences to Dagger: get() takes a Context from the provider and passes it to the
 * static provideAppPreferences. That method calls StorageModule's provider and throws if it
 * returns null. Construction goes only through create(), since the constructor is private.
 */
package io.evvitra.support.core.storage;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StorageModule_ProvideAppPreferencesFactory implements Factory<AppPreferences> {
  private final Provider<Context> contextProvider;

  private StorageModule_ProvideAppPreferencesFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppPreferences get() {
    return provideAppPreferences(contextProvider.get());
  }

  public static StorageModule_ProvideAppPreferencesFactory create(Provider<Context> contextProvider) {
    return new StorageModule_ProvideAppPreferencesFactory(contextProvider);
  }

  public static AppPreferences provideAppPreferences(Context context) {
    return Preconditions.checkNotNullFromProvides(StorageModule.INSTANCE.provideAppPreferences(context));
  }
}
