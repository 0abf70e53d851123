/*
 * Supplies the API base URL string from AppModule.INSTANCE.provideApiBaseUrl and rejects null. The
 * factory holds no state, so create returns one shared instance.
 */
package io.evvitra.support.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvideApiBaseUrlFactory implements Factory<String> {
  @Override
  public String get() {
    return provideApiBaseUrl();
  }

  public static AppModule_ProvideApiBaseUrlFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provideApiBaseUrl() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideApiBaseUrl());
  }

  /**
   * The JVM initializes this holder only when create first reads INSTANCE, so the shared factory
   * is built lazily and only once.
   */
  private static final class InstanceHolder {
    static final AppModule_ProvideApiBaseUrlFactory INSTANCE = new AppModule_ProvideApiBaseUrlFactory();
  }
}
