/*
 * Hilt module that supplies one SocketService for the whole application, built from the named API
 * base URL.
 */
package io.evvitra.support.core.socket

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton

/** Provides the app-wide [SocketService] for the API base URL. */
@Module
@InstallIn(SingletonComponent::class)
object SocketModule {

    /**
     * Because of the singleton scope, every injection point gets this same instance.
     */
    @Provides
    @Singleton
    fun provideSocketService(@Named("apiBaseUrl") baseUrl: String): SocketService =
        SocketService(baseUrl = baseUrl)
}
