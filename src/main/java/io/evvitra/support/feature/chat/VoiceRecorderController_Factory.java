/*
 * Supplies VoiceRecorderController instances for Dagger: create stores a Context provider, and
 * each get pulls a Context from it and passes it to newInstance, which calls the constructor.
 * newInstance can also be called directly with an explicit Context, bypassing the provider.
 */
package io.evvitra.support.feature.chat;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VoiceRecorderController_Factory implements Factory<VoiceRecorderController> {
  private final Provider<Context> appContextProvider;

  private VoiceRecorderController_Factory(Provider<Context> appContextProvider) {
    this.appContextProvider = appContextProvider;
  }

  @Override
  public VoiceRecorderController get() {
    return newInstance(appContextProvider.get());
  }

  public static VoiceRecorderController_Factory create(Provider<Context> appContextProvider) {
    return new VoiceRecorderController_Factory(appContextProvider);
  }

  public static VoiceRecorderController newInstance(Context appContext) {
    return new VoiceRecorderController(appContext);
  }
}
