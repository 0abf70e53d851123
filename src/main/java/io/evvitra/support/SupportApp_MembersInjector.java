/*
 * Fills SupportApp's activityTracker field: injectMembers takes one CurrentActivityTracker from
 * the provider on each call and passes it to injectActivityTracker.
 */
package io.evvitra.support;

import dagger.MembersInjector;
import dagger.internal.Provider;

import io.evvitra.support.di.CurrentActivityTracker;

public final class SupportApp_MembersInjector implements MembersInjector<SupportApp> {
  private final Provider<CurrentActivityTracker> activityTrackerProvider;

  private SupportApp_MembersInjector(Provider<CurrentActivityTracker> activityTrackerProvider) {
    this.activityTrackerProvider = activityTrackerProvider;
  }

  @Override
  public void injectMembers(SupportApp instance) {
    injectActivityTracker(instance, activityTrackerProvider.get());
  }

  public static MembersInjector<SupportApp> create(
      Provider<CurrentActivityTracker> activityTrackerProvider) {
    return new SupportApp_MembersInjector(activityTrackerProvider);
  }

  /**
   * Assigns the field directly, so activityTracker must be visible in this package; nothing is
   * checked, and a null tracker is stored as given.
   */
  public static void injectActivityTracker(SupportApp instance,
      CurrentActivityTracker activityTracker) {
    instance.activityTracker = activityTracker;
  }
}
