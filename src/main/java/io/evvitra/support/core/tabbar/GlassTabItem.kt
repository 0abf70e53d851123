package io.evvitra.support.core.tabbar

import io.evvitra.support.core.designsystem.DSIcon

/**
 * Элемент нижней таб-бара. [icon] — семантическая константа ([DSIcon]).
 */
data class GlassTabItem(
    val id: String,
    val icon: DSIcon,
    val title: String,
    val badge: Int = 0,
    val badgeA11yHint: String? = null,
)
