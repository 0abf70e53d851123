/*
 * Provides app-wide objects that are built from other injected services, plus the API base URL.
 * Each @Singleton method runs once per singleton component. The base URL method has no scope, so
 * it runs again for every injection.
 */
package io.evvitra.support.di

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.evvitra.support.BanController
import io.evvitra.support.BuildConfig
import io.evvitra.support.ForceLogoutObserver
import io.evvitra.support.core.auth.AuthSession
import io.evvitra.support.core.designsystem.ThemeManager
import io.evvitra.support.core.designsystem.ToastCenter
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.socket.SocketService
import javax.inject.Named
import javax.inject.Singleton

/** App-wide singletons that are not owned by a core module. */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    /** BuildConfig's server unless the system property `evvitra.apiBaseUrl` points elsewhere. */
    @Provides
    @Named("apiBaseUrl")
    fun provideApiBaseUrl(): String = System.getProperty("evvitra.apiBaseUrl") ?: BuildConfig.API_BASE_URL

    @Provides
    @Singleton
    fun provideBanController(api: ApiClient, socket: SocketService): BanController = BanController(api, socket)

    /**
     * The application context, not an activity, is passed, so the observer does not hold any
     * screen alive.
     */
    @Provides
    @Singleton
    fun provideForceLogoutObserver(
        @ApplicationContext context: Context,
        socket: SocketService,
        session: AuthSession,
        toasts: ToastCenter,
    ): ForceLogoutObserver = ForceLogoutObserver(context, socket, session, toasts)

    @Provides
    @Singleton
    fun provideThemeManager(@ApplicationContext context: Context): ThemeManager = ThemeManager(context)

    /**
     * ToastCenter has no dependencies. The same instance reaches ForceLogoutObserver through
     * provideForceLogoutObserver.
     */
    @Provides
    @Singleton
    fun provideToastCenter(): ToastCenter = ToastCenter()
}
