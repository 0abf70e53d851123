package io.evvitra.support.feature.tickets

import androidx.compose.runtime.Composable

/** Hero content for the create-ticket screen. */
internal val createTicketHeroLambda: @Composable () -> Unit = { CreateTicketHero() }
