/*
 * Fills the pushService field of a SupportMessagingService that already exists. injectMembers
 * fetches a PushService from the held provider and assigns it through injectPushService.
 */
package io.evvitra.support.core.push;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class SupportMessagingService_MembersInjector implements MembersInjector<SupportMessagingService> {
  private final Provider<PushService> pushServiceProvider;

  private SupportMessagingService_MembersInjector(Provider<PushService> pushServiceProvider) {
    this.pushServiceProvider = pushServiceProvider;
  }

  @Override
  public void injectMembers(SupportMessagingService instance) {
    injectPushService(instance, pushServiceProvider.get());
  }

  public static MembersInjector<SupportMessagingService> create(
      Provider<PushService> pushServiceProvider) {
    return new SupportMessagingService_MembersInjector(pushServiceProvider);
  }

  public static void injectPushService(SupportMessagingService instance, PushService pushService) {
    // This is a plain field write, so pushService cannot be private. The field keeps whatever
    // value it had until injectMembers runs, and code that reads it earlier sees that old value.
    instance.pushService = pushService;
  }
}
