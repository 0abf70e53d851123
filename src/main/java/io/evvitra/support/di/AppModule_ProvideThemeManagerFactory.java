/*
 * Supplies ThemeManager. Each get resolves a Context from its provider and passes it to
 * AppModule.INSTANCE.provideThemeManager.
 */
package io.evvitra.support.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.evvitra.support.core.designsystem.ThemeManager;

public final class AppModule_ProvideThemeManagerFactory implements Factory<ThemeManager> {
  private final Provider<Context> contextProvider;

  private AppModule_ProvideThemeManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ThemeManager get() {
    // Nothing is cached, so every get resolves the context and calls the module method again.
    return provideThemeManager(contextProvider.get());
  }

  public static AppModule_ProvideThemeManagerFactory create(Provider<Context> contextProvider) {
    return new AppModule_ProvideThemeManagerFactory(contextProvider);
  }

  /**
   * checkNotNullFromProvides throws when the module method returns null, so get never hands out a
   * null ThemeManager.
   */
  public static ThemeManager provideThemeManager(Context context) {
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideThemeManager(context));
  }
}
