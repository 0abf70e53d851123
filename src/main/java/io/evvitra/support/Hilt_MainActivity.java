package io.evvitra.support;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * Base class of {@link MainActivity}, written by hand in the form Hilt's Gradle plugin generates:
 * injects before onCreate and makes hiltViewModel() create the @HiltViewModel classes.
 * A FragmentActivity, as BiometricPrompt and ActivityProvider need.
 */
public abstract class Hilt_MainActivity extends FragmentActivity implements GeneratedComponentManagerHolder {
  private volatile ActivityComponentManager componentManager;

  Hilt_MainActivity() {
    addOnContextAvailableListener(context ->
        ((MainActivity_GeneratedInjector) generatedComponent()).injectMainActivity((MainActivity) this));
  }

  @Override
  public final ActivityComponentManager componentManager() {
    if (componentManager == null) componentManager = new ActivityComponentManager(this);
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
