/*
 * Builds DeleteAccountViewModel from four injected values: an ApiClient, an AuthSession, a
 * ToastCenter and a Context. create stores the four providers; every get resolves them in that
 * fixed order and passes them positionally to newInstance, which calls the constructor. Nothing is
 * cached, so each get produces a new view model.
 */
package io.evvitra.support.feature.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.auth.AuthSession;
import io.evvitra.support.core.designsystem.ToastCenter;
import io.evvitra.support.core.network.ApiClient;

public final class DeleteAccountViewModel_Factory implements Factory<DeleteAccountViewModel> {
  private final Provider<ApiClient> apiProvider;

  private final Provider<AuthSession> sessionProvider;

  private final Provider<ToastCenter> toastsProvider;

  private final Provider<Context> contextProvider;

  private DeleteAccountViewModel_Factory(Provider<ApiClient> apiProvider,
      Provider<AuthSession> sessionProvider, Provider<ToastCenter> toastsProvider,
      Provider<Context> contextProvider) {
    this.apiProvider = apiProvider;
    this.sessionProvider = sessionProvider;
    this.toastsProvider = toastsProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Argument order must match the DeleteAccountViewModel constructor; ApiClient, AuthSession,
   * ToastCenter and Context are distinct types, so a reordering would fail to compile rather than
   * silently swap values.
   */
  @Override
  public DeleteAccountViewModel get() {
    return newInstance(apiProvider.get(), sessionProvider.get(), toastsProvider.get(), contextProvider.get());
  }

  public static DeleteAccountViewModel_Factory create(Provider<ApiClient> apiProvider,
      Provider<AuthSession> sessionProvider, Provider<ToastCenter> toastsProvider,
      Provider<Context> contextProvider) {
    return new DeleteAccountViewModel_Factory(apiProvider, sessionProvider, toastsProvider, contextProvider);
  }

  public static DeleteAccountViewModel newInstance(ApiClient api, AuthSession session,
      ToastCenter toasts, Context context) {
    return new DeleteAccountViewModel(api, session, toasts, context);
  }
}
