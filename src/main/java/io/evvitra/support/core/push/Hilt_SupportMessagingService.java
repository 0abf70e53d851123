package io.evvitra.support.core.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base class of {@link SupportMessagingService}, written by hand in the form Hilt's Gradle plugin
 * generates: injects the service's members in onCreate.
 */
public abstract class Hilt_SupportMessagingService extends FirebaseMessagingService
    implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  @Override
  public void onCreate() {
    ((SupportMessagingService_GeneratedInjector) generatedComponent())
        .injectSupportMessagingService((SupportMessagingService) this);
    super.onCreate();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) componentManager = new ServiceComponentManager(this);
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }
}
