/*
 * Builds PushService from a Context, an ApiClient and a KeystoreStore. On each get it resolves
 * these from their providers in that order and passes them to
 * PushModule.INSTANCE.providePushService. Preconditions.checkNotNullFromProvides rejects a null
 * result. create wires the three providers once, and the static providePushService lets a caller
 * skip providers when it already holds all three objects.
 */
package io.evvitra.support.core.push;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.evvitra.support.core.network.ApiClient;
import io.evvitra.support.core.storage.KeystoreStore;

public final class PushModule_ProvidePushServiceFactory implements Factory<PushService> {
  private final Provider<Context> contextProvider;

  private final Provider<ApiClient> apiProvider;

  private final Provider<KeystoreStore> keystoreProvider;

  private PushModule_ProvidePushServiceFactory(Provider<Context> contextProvider,
      Provider<ApiClient> apiProvider, Provider<KeystoreStore> keystoreProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.keystoreProvider = keystoreProvider;
  }

  @Override
  public PushService get() {
    // Every provider is queried on every call, so whether the three dependencies are shared or
    // fresh is decided by those providers. If one throws, the later ones are not reached.
    return providePushService(contextProvider.get(), apiProvider.get(), keystoreProvider.get());
  }

  public static PushModule_ProvidePushServiceFactory create(Provider<Context> contextProvider,
      Provider<ApiClient> apiProvider, Provider<KeystoreStore> keystoreProvider) {
    return new PushModule_ProvidePushServiceFactory(contextProvider, apiProvider, keystoreProvider);
  }

  public static PushService providePushService(Context context, ApiClient api,
      KeystoreStore keystore) {
    return Preconditions.checkNotNullFromProvides(PushModule.INSTANCE.providePushService(context, api, keystore));
  }
}
