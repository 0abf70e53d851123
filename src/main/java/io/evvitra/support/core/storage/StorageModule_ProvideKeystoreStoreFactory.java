/*
 * Supplies KeystoreStore. Each get resolves a Context from its provider and hands it to
 * StorageModule.INSTANCE.provideKeystoreStore.
 */
package io.evvitra.support.core.storage;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class StorageModule_ProvideKeystoreStoreFactory implements Factory<KeystoreStore> {
  private final Provider<Context> contextProvider;

  private StorageModule_ProvideKeystoreStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public KeystoreStore get() {
    return provideKeystoreStore(contextProvider.get());
  }

  public static StorageModule_ProvideKeystoreStoreFactory create(Provider<Context> contextProvider) {
    return new StorageModule_ProvideKeystoreStoreFactory(contextProvider);
  }

  /**
   * A null from the module method makes checkNotNullFromProvides throw, so both get and direct
   * callers receive either a non-null store or an exception.
   */
  public static KeystoreStore provideKeystoreStore(Context context) {
    return Preconditions.checkNotNullFromProvides(StorageModule.INSTANCE.provideKeystoreStore(context));
  }
}
