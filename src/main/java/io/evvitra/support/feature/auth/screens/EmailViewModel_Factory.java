/*
 * Builds EmailViewModel instances for the dependency graph. The static create method stores
 * providers for the auth session, the toast center and an application Context. Each get call pulls
 * one value from each provider, in that order, and hands them to newInstance, which invokes the
 * three-argument constructor.
 */
package io.evvitra.support.feature.auth.screens;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.auth.AuthSession;
import io.evvitra.support.core.designsystem.ToastCenter;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class EmailViewModel_Factory implements Factory<EmailViewModel> {
  private final Provider<AuthSession> sessionProvider;

  private final Provider<ToastCenter> toastsProvider;

  private final Provider<Context> appContextProvider;

  private EmailViewModel_Factory(Provider<AuthSession> sessionProvider,
      Provider<ToastCenter> toastsProvider, Provider<Context> appContextProvider) {
    this.sessionProvider = sessionProvider;
    this.toastsProvider = toastsProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public EmailViewModel get() {
    // All three providers are queried on every call and nothing is cached, so each get yields a
    // new view model.
    return newInstance(sessionProvider.get(), toastsProvider.get(), appContextProvider.get());
  }

  public static EmailViewModel_Factory create(Provider<AuthSession> sessionProvider,
      Provider<ToastCenter> toastsProvider, Provider<Context> appContextProvider) {
    return new EmailViewModel_Factory(sessionProvider, toastsProvider, appContextProvider);
  }

  // The argument order must match the EmailViewModel constructor: session, then toasts, then
  // context.
  public static EmailViewModel newInstance(AuthSession session, ToastCenter toasts,
      Context appContext) {
    return new EmailViewModel(session, toasts, appContext);
  }
}
