package io.evvitra.support;

import android.app.Application;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base class of {@link SupportApp}, written by hand in the form Hilt's Gradle plugin generates:
 * builds the singleton component and injects the application in onCreate.
 */
public abstract class Hilt_SupportApp extends Application implements GeneratedComponentManagerHolder {
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerSupportApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(this))
          .build());

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    ((SupportApp_GeneratedInjector) generatedComponent()).injectSupportApp((SupportApp) this);
    super.onCreate();
  }
}
