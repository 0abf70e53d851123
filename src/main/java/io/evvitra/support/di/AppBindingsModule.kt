/*
 * Binds ActivityProvider to CurrentActivityTracker in the singleton component, so every
 * ActivityProvider injection receives the tracker.
 */
package io.evvitra.support.di

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.evvitra.support.core.auth.ActivityProvider

@Module
@InstallIn(SingletonComponent::class)
abstract class AppBindingsModule {
    @Binds
    abstract fun bindActivityProvider(tracker: CurrentActivityTracker): ActivityProvider
}
