/*
 * Builds PinVerifyViewModel instances for the dependency graph. The static create method keeps an
 * AuthSession provider and a BiometricService provider. Each get call reads one value from each
 * provider, session first, and passes the pair to newInstance, which invokes the two-argument
 * constructor.
 */
package io.evvitra.support.feature.auth.screens;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.evvitra.support.core.auth.AuthSession;
import io.evvitra.support.core.auth.BiometricService;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation",
    "nullness:initialization.field.uninitialized"
})
public final class PinVerifyViewModel_Factory implements Factory<PinVerifyViewModel> {
  private final Provider<AuthSession> sessionProvider;

  private final Provider<BiometricService> biometricProvider;

  private PinVerifyViewModel_Factory(Provider<AuthSession> sessionProvider,
      Provider<BiometricService> biometricProvider) {
    this.sessionProvider = sessionProvider;
    this.biometricProvider = biometricProvider;
  }

  @Override
  public PinVerifyViewModel get() {
    // Both providers are consulted on every call and nothing is stored, so every get produces a
    // new view model.
    return newInstance(sessionProvider.get(), biometricProvider.get());
  }

  public static PinVerifyViewModel_Factory create(Provider<AuthSession> sessionProvider,
      Provider<BiometricService> biometricProvider) {
    return new PinVerifyViewModel_Factory(sessionProvider, biometricProvider);
  }

  // Builds the view model directly when both dependencies are already available.
  public static PinVerifyViewModel newInstance(AuthSession session, BiometricService biometric) {
    return new PinVerifyViewModel(session, biometric);
  }
}
