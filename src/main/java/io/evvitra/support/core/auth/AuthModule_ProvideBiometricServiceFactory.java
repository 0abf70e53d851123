/*
 * Supplies BiometricService instances to Dagger: get() takes a Context from the injected provider
 * and passes it to the static provideBiometricService. That method delegates to AuthModule's
 * provider and fails if it returns null. The private constructor leaves create() as the only way
 * to build a factory.
 */
package io.evvitra.support.core.auth;

import android.content.Context;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AuthModule_ProvideBiometricServiceFactory implements Factory<BiometricService> {
  private final Provider<Context> contextProvider;

  private AuthModule_ProvideBiometricServiceFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BiometricService get() {
    return provideBiometricService(contextProvider.get());
  }

  public static AuthModule_ProvideBiometricServiceFactory create(Provider<Context> contextProvider) {
    return new AuthModule_ProvideBiometricServiceFactory(contextProvider);
  }

  public static BiometricService provideBiometricService(Context context) {
    // Nothing is cached here, so each get() asks AuthModule again.
    return Preconditions.checkNotNullFromProvides(AuthModule.INSTANCE.provideBiometricService(context));
  }
}
