/*
 * Hilt bindings that give the whole app one shared KeystoreStore and one AppPreferences, each
 * built from the application context with its default file name.
 */
package io.evvitra.support.core.storage

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object StorageModule {
    @Provides @Singleton
    fun provideKeystoreStore(@ApplicationContext context: Context): KeystoreStore =
        KeystoreStore(context)

    @Provides @Singleton
    fun provideAppPreferences(@ApplicationContext context: Context): AppPreferences =
        AppPreferences(context)
}
