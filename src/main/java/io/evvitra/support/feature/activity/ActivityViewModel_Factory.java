/*
 * Builds ActivityViewModel instances for the dependency graph. The static create method wraps an
 * ApiClient provider and an AppPreferences provider. Each get call pulls one value from each
 * provider and hands both to newInstance, which calls the constructor directly.
 */
package io.evvitra.support.feature.activity;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.storage.AppPreferences;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class ActivityViewModel_Factory implements Factory<ActivityViewModel> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<AppPreferences> prefsProvider;

  private ActivityViewModel_Factory(Provider<ApiClient> apiProvider,
      Provider<AppPreferences> prefsProvider) {
    this.apiProvider = apiProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public ActivityViewModel get() {
    // Both providers are asked again on every call and nothing is cached here, so each get returns
    // a new view model.
    return newInstance(apiProvider.get(), prefsProvider.get());
  }

  public static ActivityViewModel_Factory create(Provider<ApiClient> apiProvider,
      Provider<AppPreferences> prefsProvider) {
    return new ActivityViewModel_Factory(apiProvider, prefsProvider);
  }

  // Lets a caller that already holds both dependencies build the view model without a factory
  // instance.
  public static ActivityViewModel newInstance(ApiClient api, AppPreferences prefs) {
    return new ActivityViewModel(api, prefs);
  }
}
