/*
 * Declares the app's Hilt component tree as nested Dagger components. SingletonC is the root and
 * installs the app-wide modules. Its builder modules register ActivityRetainedC and ServiceC as
 * children. ActivityRetainedC registers ActivityC and ViewModelC, ActivityC registers FragmentC
 * and ViewC, and FragmentC registers ViewWithFragmentC. Each child is reached through a Builder,
 * and a small module binds that Builder to Hilt's matching builder interface so that Hilt's
 * component managers can obtain it. Injector interfaces mixed into SingletonC, ActivityC and
 * ServiceC tie SupportApp, MainActivity and SupportMessagingService to the component that fills
 * their fields.
 */
package io.evvitra.support;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import io.evvitra.support.core.auth.AuthModule;
import io.evvitra.support.core.network.di.NetworkModule;
import io.evvitra.support.core.push.PushModule;
import io.evvitra.support.core.push.SupportMessagingService_GeneratedInjector;
import io.evvitra.support.core.socket.SocketModule;
import io.evvitra.support.core.storage.StorageModule;
import io.evvitra.support.di.AppBindingsModule;
import io.evvitra.support.di.AppModule;
import io.evvitra.support.feature.activity.ActivityViewModel_HiltModules;
import io.evvitra.support.feature.auth.screens.EmailViewModel_HiltModules;
import io.evvitra.support.feature.auth.screens.OtpViewModel_HiltModules;
import io.evvitra.support.feature.auth.screens.PinBindViewModel_HiltModules;
import io.evvitra.support.feature.auth.screens.PinVerifyViewModel_HiltModules;
import io.evvitra.support.feature.auth.screens.UnlockViewModel_HiltModules;
import io.evvitra.support.feature.chat.ChatViewModel_HiltModules;
import io.evvitra.support.feature.notifications.NotificationsViewModel_HiltModules;
import io.evvitra.support.feature.settings.DeleteAccountViewModel_HiltModules;
import io.evvitra.support.feature.settings.LocalePickerViewModel_HiltModules;
import io.evvitra.support.feature.settings.SettingsViewModel_HiltModules;
import io.evvitra.support.feature.settings.WallpaperPickerViewModel_HiltModules;

import jakarta.inject.Singleton;

/**
 * Serves only as a namespace for the nested components and modules; the private constructor keeps
 * it from being instantiated.
 */
public final class SupportApp_HiltComponents {
  private SupportApp_HiltComponents() {
  }

  /**
   * Leaf of the tree: it installs no modules and registers no children, so it sees only the
   * bindings inherited from FragmentC and the components above it.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC whose single module registers ViewWithFragmentC beneath it. It also mixes
   * in the fragment default view-model factories entry point and the entry point that hands out
   * the ViewWithFragmentC builder.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Second leaf, placed under ActivityC rather than FragmentC, so views built from it cannot see
   * fragment-level bindings.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC holding one BindsModule per view model, twelve in all, plus Hilt's
   * view-model factory module. Each view model listed here also has its KeyModule in
   * ActivityRetainedC, so keep the two lists in step when adding or removing a view model.
   */
  @Subcomponent(
      modules = {
          ActivityViewModel_HiltModules.BindsModule.class,
          ChatViewModel_HiltModules.BindsModule.class,
          DeleteAccountViewModel_HiltModules.BindsModule.class,
          EmailViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          LocalePickerViewModel_HiltModules.BindsModule.class,
          NotificationsViewModel_HiltModules.BindsModule.class,
          OtpViewModel_HiltModules.BindsModule.class,
          PinBindViewModel_HiltModules.BindsModule.class,
          PinVerifyViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          UnlockViewModel_HiltModules.BindsModule.class,
          WallpaperPickerViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC and parent of FragmentC and ViewC through their builder modules.
   * Mixing in MainActivity_GeneratedInjector makes this the component that injects MainActivity,
   * so MainActivity can draw on activity, retained and singleton bindings.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent, MainActivity_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Sits directly under SingletonC, and bindings marked ActivityRetainedScoped are shared within
   * one instance of it. It registers ActivityC and ViewModelC, adds the lifecycle and
   * SavedStateHandle modules, and lists the twelve view-model KeyModules that pair with the
   * BindsModules in ViewModelC.
   */
  @Subcomponent(
      modules = {
          ActivityViewModel_HiltModules.KeyModule.class,
          ChatViewModel_HiltModules.KeyModule.class,
          DeleteAccountViewModel_HiltModules.KeyModule.class,
          EmailViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          LocalePickerViewModel_HiltModules.KeyModule.class,
          NotificationsViewModel_HiltModules.KeyModule.class,
          OtpViewModel_HiltModules.KeyModule.class,
          PinBindViewModel_HiltModules.KeyModule.class,
          PinVerifyViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          UnlockViewModel_HiltModules.KeyModule.class,
          WallpaperPickerViewModel_HiltModules.KeyModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Child of SingletonC with no modules of its own; through
   * SupportMessagingService_GeneratedInjector it injects that service, which therefore sees only
   * singleton bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent, SupportMessagingService_GeneratedInjector {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root component and the only one marked Component rather than Subcomponent. It installs the
   * network, storage, push, socket, auth and app modules and registers ActivityRetainedC and
   * ServiceC. Because it carries both the jakarta and javax Singleton annotations, bindings scoped
   * with either one are held once in this component.
   */
  @Component(
      modules = {
          AppBindingsModule.class,
          AppModule.class,
          ApplicationContextModule.class,
          AuthModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          NetworkModule.class,
          PushModule.class,
          SocketModule.class,
          StorageModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent, SupportApp_GeneratedInjector {
  }

  /**
   * Each builder module below follows one pattern: its subcomponents attribute registers a child
   * with whichever component installs the module, and its Binds method exposes that child's
   * Builder under Hilt's builder interface for that kind of component.
   */
  @dagger.Module(
      subcomponents = ViewWithFragmentC.class
  )
  static interface ViewWithFragmentCBuilderModule {
    /**
     * A Binds method only aliases the Builder under the interface type and creates no extra
     * object.
     */
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @dagger.Module(
      subcomponents = FragmentC.class
  )
  static interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewC.class
  )
  static interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ViewModelC.class
  )
  static interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ActivityC.class
  )
  static interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ActivityRetainedC.class
  )
  static interface ActivityRetainedCBuilderModule {
    /**
     * Installed in SingletonC, which places ActivityRetainedC directly below the root and above
     * every activity-level component.
     */
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  @dagger.Module(
      subcomponents = ServiceC.class
  )
  static interface ServiceCBuilderModule {
    /**
     * Also installed in SingletonC; it is the only route from the root to ServiceC.
     */
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
