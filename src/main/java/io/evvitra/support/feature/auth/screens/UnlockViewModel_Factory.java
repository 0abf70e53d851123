/*
 * Builds UnlockViewModel instances for the dependency graph. The static create method stores an
 * AuthSession provider and a BiometricService provider. Each get call pulls one value from each
 * provider, session first, and hands them to newInstance, which calls the two-argument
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
public final class UnlockViewModel_Factory implements Factory<UnlockViewModel> {
  private final Provider<AuthSession> sessionProvider;

  private final Provider<BiometricService> biometricProvider;

  private UnlockViewModel_Factory(Provider<AuthSession> sessionProvider,
      Provider<BiometricService> biometricProvider) {
    this.sessionProvider = sessionProvider;
    this.biometricProvider = biometricProvider;
  }

  @Override
  public UnlockViewModel get() {
    // The providers are queried on every call and no instance is kept, so each get returns a new
    // view model.
    return newInstance(sessionProvider.get(), biometricProvider.get());
  }

  public static UnlockViewModel_Factory create(Provider<AuthSession> sessionProvider,
      Provider<BiometricService> biometricProvider) {
    return new UnlockViewModel_Factory(sessionProvider, biometricProvider);
  }

  // Lets callers that already hold both dependencies skip the factory.
  public static UnlockViewModel newInstance(AuthSession session, BiometricService biometric) {
    return new UnlockViewModel(session, biometric);
  }
}
