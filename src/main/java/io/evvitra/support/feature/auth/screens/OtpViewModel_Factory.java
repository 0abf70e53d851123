/*
 * Builds OtpViewModel instances from a single AuthSession provider. The create method wraps the
 * provider. Each get asks the provider for a session and passes it to newInstance, which calls the
 * constructor.
 */
package io.evvitra.support.feature.auth.screens;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.auth.AuthSession;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class OtpViewModel_Factory implements Factory<OtpViewModel> {
  private final Provider<AuthSession> sessionProvider;

  private OtpViewModel_Factory(Provider<AuthSession> sessionProvider) {
    this.sessionProvider = sessionProvider;
  }

  @Override
  public OtpViewModel get() {
    // A fresh view model is built on every call, because the factory keeps no instance.
    return newInstance(sessionProvider.get());
  }

  public static OtpViewModel_Factory create(Provider<AuthSession> sessionProvider) {
    return new OtpViewModel_Factory(sessionProvider);
  }

  public static OtpViewModel newInstance(AuthSession session) {
    return new OtpViewModel(session);
  }
}
