package io.evvitra.support.feature.tickets

import io.evvitra.support.core.designsystem.DSIcon

/**
 * Pairs an icon with an Int text key.
 */
internal data class EmptyTip(val icon: DSIcon, val textKey: Int)
