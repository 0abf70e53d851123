/*
 * Provides singleton auth objects: a BiometricService bound to the application context, an
 * UnlockCoordinator built from the API client, keystore, biometric service and activity provider,
 * and an AuthSession. Building the session also installs a BiometricRefreshStrategy and an
 * unauthorized callback on the shared ApiClient. That wiring therefore happens only when
 * AuthSession is first provided.
 */
package io.evvitra.support.core.auth

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.storage.KeystoreStore
import javax.inject.Singleton

@Module
object AuthModule {

    @Provides @Singleton
    fun provideBiometricService(@ApplicationContext context: Context): BiometricService =
        BiometricService(context)

    @Provides @Singleton
    fun provideUnlockCoordinator(
        api: ApiClient,
        keystore: KeystoreStore,
        biometric: BiometricService,
        activityProvider: ActivityProvider,
    ): UnlockCoordinator = UnlockCoordinator(api, keystore, biometric, activityProvider)

    @Provides @Singleton
    fun provideAuthSession(
        api: ApiClient,
        keystore: KeystoreStore,
        unlockCoordinator: UnlockCoordinator,
    ): AuthSession {
        val session = AuthSession(api, keystore, unlockCoordinator)
        // Hook token refresh and the unauthorized handler into the API client.
        api.setRefreshStrategy(BiometricRefreshStrategy(unlockCoordinator, keystore))
        // The lambda captures the session just built, so unauthorized responses reach this
        // singleton instance.
        api.setOnUnauthorized { session.handleUnauthorized() }
        return session
    }
}
