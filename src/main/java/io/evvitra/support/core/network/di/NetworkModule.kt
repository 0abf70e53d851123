/*
 * Turns the base URL bound under the name apiBaseUrl into one app-wide ApiConfig, which Hilt then
 * combines with the KeystoreStore to build the single shared ApiClient.
 */
package io.evvitra.support.core.network.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.evvitra.support.core.network.ApiClient
import io.evvitra.support.core.network.ApiConfig
import io.evvitra.support.core.storage.KeystoreStore
import javax.inject.Named
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    @Provides
    @Singleton
    fun provideApiConfig(
        @Named("apiBaseUrl") baseUrl: String,
    ): ApiConfig = ApiConfig(baseUrl)

    /**
     * The config argument is the singleton from provideApiConfig, so every ApiClient injection
     * receives this same instance.
     */
    @Provides
    @Singleton
    fun provideApiClient(
        config: ApiConfig,
        keystore: KeystoreStore,
    ): ApiClient = ApiClient(config, keystore)
}
