/*
 * Registers ChatViewModel with Hilt's view model lookup: BindsModule puts its assisted
 * ChatViewModel.Factory into the assisted-factory map, and KeyModule adds a true entry under the
 * same lazy class key to the key set.
 */
package io.evvitra.support.feature.chat;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class ChatViewModel_HiltModules {
  private ChatViewModel_HiltModules() {
  }

  @dagger.Module
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelAssistedMap
    @LazyClassKey(ChatViewModel.class)
    public abstract Object bind(ChatViewModel.Factory factory);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @dagger.hilt.android.internal.lifecycle.HiltViewModelMap.KeySet
    @LazyClassKey(ChatViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
