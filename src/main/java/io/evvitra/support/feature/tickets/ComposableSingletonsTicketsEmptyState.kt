package io.evvitra.support.feature.tickets

import androidx.compose.runtime.Composable

/** Title block content for the tickets empty state. */
internal val titleBlockLambda: @Composable () -> Unit = { TitleBlock() }
