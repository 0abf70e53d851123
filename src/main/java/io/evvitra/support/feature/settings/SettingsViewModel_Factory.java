/*
 * Builds SettingsViewModel from an ApiClient, an AuthSession, AppPreferences and a Context. create
 * captures the four providers, each get resolves them in that order and passes them to
 * newInstance, and newInstance forwards them to the constructor unchanged; no instance is kept, so
 * every get yields a new view model.
 */
package io.evvitra.support.feature.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.auth.AuthSession;
import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.storage.AppPreferences;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<AuthSession> sessionProvider;

  private final Provider<AppPreferences> prefsProvider;

  private final Provider<Context> contextProvider;

  private SettingsViewModel_Factory(Provider<ApiClient> apiProvider,
      Provider<AuthSession> sessionProvider, Provider<AppPreferences> prefsProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.sessionProvider = sessionProvider;
    this.prefsProvider = prefsProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Dependencies are resolved on each call rather than in create, so create can be called before
   * any dependency is available.
   */
  @Override
  public SettingsViewModel get() {
    return newInstance(apiProvider.get(), sessionProvider.get(), prefsProvider.get(), contextProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<ApiClient> apiProvider,
      Provider<AuthSession> sessionProvider, Provider<AppPreferences> prefsProvider,
      Provider<Context> contextProvider) {
    return new SettingsViewModel_Factory(apiProvider, sessionProvider, prefsProvider, contextProvider);
  }

  public static SettingsViewModel newInstance(ApiClient api, AuthSession session,
      AppPreferences prefs, Context context) {
    return new SettingsViewModel(api, session, prefs, context);
  }
}
