/*
 * Builds PinBindViewModel instances for the dependency graph. The static create method stores an
 * AuthSession provider and a BiometricService provider. Each get call reads one value from each
 * provider, session first, and passes them to newInstance, which calls the two-argument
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
public final class PinBindViewModel_Factory implements Factory<PinBindViewModel> {
  private final Provider<AuthSession> sessionProvider;

  private final Provider<BiometricService> biometricProvider;

  private PinBindViewModel_Factory(Provider<AuthSession> sessionProvider,
      Provider<BiometricService> biometricProvider) {
    this.sessionProvider = sessionProvider;
    this.biometricProvider = biometricProvider;
  }

  @Override
  public PinBindViewModel get() {
    // The providers are read on every call and no result is cached, so each get returns a new view
    // model.
    return newInstance(sessionProvider.get(), biometricProvider.get());
  }

  public static PinBindViewModel_Factory create(Provider<AuthSession> sessionProvider,
      Provider<BiometricService> biometricProvider) {
    return new PinBindViewModel_Factory(sessionProvider, biometricProvider);
  }

  // Usable directly when both dependencies are already in hand.
  public static PinBindViewModel newInstance(AuthSession session, BiometricService biometric) {
    return new PinBindViewModel(session, biometric);
  }
}
