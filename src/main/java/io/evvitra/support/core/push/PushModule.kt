package io.evvitra.support.core.push

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.storage.KeystoreStore
import javax.inject.Singleton

/**
 * App-scoped push registration plumbing. [PushService] is constructed
 * here from the already-provided network and storage bindings.
 */
@Module
@InstallIn(SingletonComponent::class)
object PushModule {
    /**
     * Singleton, so status, deviceId and pendingRoute are one shared state for every injection
     * site. Application context keeps no Activity alive.
     */
    @Provides
    @Singleton
    fun providePushService(
        @ApplicationContext context: Context,
        api: ApiClient,
        keystore: KeystoreStore,
    ): PushService = PushService(context, api, keystore)
}
