/*
 * Supplies ToastCenter from AppModule.INSTANCE.provideToastCenter, which takes no arguments, and
 * rejects a null result. The factory holds no state, so create returns one shared instance from a
 * lazily initialized holder.
 */
package io.evvitra.support.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.evvitra.support.core.designsystem.ToastCenter;

public final class AppModule_ProvideToastCenterFactory implements Factory<ToastCenter> {
  @Override
  public ToastCenter get() {
    return provideToastCenter();
  }

  public static AppModule_ProvideToastCenterFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ToastCenter provideToastCenter() {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideToastCenter());
  }

  private static final class InstanceHolder {
    static final AppModule_ProvideToastCenterFactory INSTANCE = new AppModule_ProvideToastCenterFactory();
  }
}
