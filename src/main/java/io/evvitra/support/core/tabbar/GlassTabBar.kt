package io.evvitra.support.core.tabbar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import io.evvitra.support.core.designsystem.DSBadge
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.glassSurface
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Стеклянный таб-бар:
 *   [tab][tab] [ разрыв под FAB ] [tab][tab] и круглая FAB-кнопка по центру над ними.
 * Плашка выбора ПРУЖИНИТ между вкладками, а не переключается в лоб.
 */
@Composable
fun GlassTabBar(
    leading: List<GlassTabItem>,
    trailing: List<GlassTabItem>,
    selectedId: String,
    fabA11yLabel: String,
    onSelect: (String) -> Unit,
    onFabTap: () -> Unit,
    modifier: Modifier = Modifier,
    fabIcon: DSIcon = DSIcon.MessageSquarePlus,
    hazeState: HazeState? = null,
) {
    val palette = LocalPalette.current
    val density = LocalDensity.current
    val barShape = RoundedCornerShape(Radius.tabBar)

    var barCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Прямоугольники ячеек в координатах пилюли — плашка пружинит их по X.
    val cellRects = remember { mutableStateMapOf<String, Rect>() }

    Box(modifier = modifier, contentAlignment = Alignment.TopCenter) {
        // Сама пилюля.
        Box(
            modifier = Modifier.fillMaxWidth()
                .height(64.dp)
                .onGloballyPositioned { barCoords = it }
                .glassSurface(
                    hazeState = hazeState,
                    shape = barShape,
                    tint = Color.Transparent,
                    stroke = palette.tabBarStroke,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // This is null until the selected cell has been measured, or when selectedId matches
            // no tab. In that case no capsule is drawn at all.
            val selectedRect = cellRects[selectedId]
            if (selectedRect != null) {
                // Width and X share one spring, so the capsule stretches and travels in step. The
                // tab icon scale uses the same values.
                val capsuleSpring = spring<Float>(dampingRatio = 0.68f, stiffness = 400f)
                val pillWidth by animateFloatAsState(
                    targetValue = with(density) {
                        // Example: an 80dp cell gives a 58dp capsule, while any cell 90dp or wider
                        // is capped at 68dp.
                        min(selectedRect.width - 22.dp.toPx(), 68.dp.toPx())
                    },
                    animationSpec = capsuleSpring,
                    label = "tab-capsule-width",
                )
                // The offset lambda reads the animated values during placement. The left edge is
                // centre minus half width, e.g. a 120px centre and a 150px width give 45px.
                val pillCenterX by animateFloatAsState(
                    targetValue = selectedRect.center.x,
                    animationSpec = capsuleSpring,
                    label = "tab-capsule-x",
                )
                // The capsule is vertically centred in the 64dp pill, leaving 11dp above and
                // below. The horizontal position comes only from the offset.
                Box(
                    modifier = Modifier.align(Alignment.CenterStart)
                        .offset { IntOffset((pillCenterX - pillWidth / 2f).roundToInt(), 0) }
                        .size(width = with(density) { pillWidth.toDp() }, height = 42.dp)
                        .glassSurface(
                            hazeState = hazeState,
                            shape = RoundedCornerShape(50),
                            tint = palette.fillNeutral,
                            stroke = palette.strokeHairline,
                        ),
                )
            }
        }

        // Вкладки; центр пропущен — под FAB.
        Row(
            modifier = Modifier.matchParentSize().padding(horizontal = Spacing.xs),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            leading.forEach { item ->
                TabCell(
                    item = item,
                    isActive = item.id == selectedId,
                    onSelect = onSelect,
                    modifier = Modifier.weight(1f).onGloballyPositioned { coords ->
                        val bar = barCoords ?: return@onGloballyPositioned
                        // The rect is stored in the pill's coordinate space, so the capsule's
                        // offset inside the pill lines up with the cell. Ids shared between
                        // leading and trailing overwrite each other, and entries for removed items
                        // stay in the map.
                        cellRects[item.id] = bar.localBoundingBoxOf(coords, clipBounds = false)
                    },
                )
            }
            // This is 6dp wider than the 50dp FAB, leaving 3dp on each side. The tab cells share
            // the rest of the width equally through weight(1f).
            Spacer(Modifier.width(56.dp)) // под FAB
            trailing.forEach { item ->
                TabCell(
                    item = item,
                    isActive = item.id == selectedId,
                    onSelect = onSelect,
                    modifier = Modifier.weight(1f).onGloballyPositioned { coords ->
                        val bar = barCoords ?: return@onGloballyPositioned
                        cellRects[item.id] = bar.localBoundingBoxOf(coords, clipBounds = false)
                    },
                )
            }
        }

        // FAB-кнопка по центру над пилюлей.
        val fabInteraction = remember { MutableInteractionSource() }
        // With indication set to null, the alpha change is the only press feedback. It is applied
        // before the shadow, so the shadow dims too.
        val fabPressed by fabInteraction.collectIsPressedAsState()
        // As the last child, the FAB draws over the pill and the tabs and gets touches first. The
        // -18dp offset lifts it above the pill's top edge, spanning -18dp to 32dp.
        Box(
            modifier = Modifier
                .offset(y = (-18).dp)
                .size(50.dp)
                .graphicsLayer { alpha = if (fabPressed) 0.75f else 1f }
                .shadow(
                    elevation = 12.dp,
                    shape = CircleShape,
                    clip = false,
                    ambientColor = palette.accentAlpha50,
                    spotColor = palette.accentAlpha50,
                )
                .glassSurface(
                    hazeState = hazeState,
                    shape = CircleShape,
                    tint = palette.fillNeutral,
                    stroke = palette.strokeHairline,
                )
                .clickable(
                    interactionSource = fabInteraction,
                    indication = null,
                    onClick = onFabTap,
                )
                .semantics { contentDescription = fabA11yLabel },
            contentAlignment = Alignment.Center,
        ) {
            DSIconView(icon = fabIcon, size = 24.dp, tint = palette.accent)
        }
    }
}

@Composable
private fun TabCell(
    item: GlassTabItem,
    isActive: Boolean,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val tint = if (isActive) palette.accent else palette.textMuted
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val iconScale by animateFloatAsState(
        targetValue = if (isActive) 1.08f else 1f,
        animationSpec = spring(dampingRatio = 0.68f, stiffness = 400f),
        label = "tab-icon-scale",
    )
    Column(
        modifier = modifier
            .fillMaxHeight()
            .clickable(
                interactionSource = interaction,
                indication = null,
            ) {
                // Tapping the tab that is already active does nothing, so onSelect fires only on a
                // change.
                if (!isActive) onSelect(item.id)
            }
            .graphicsLayer { alpha = if (pressed) 0.7f else 1f }
            .padding(vertical = Spacing.xs)
            .semantics {
                selected = isActive
                // The badge hint is spoken only when there is a positive count and a hint;
                // otherwise just the title is read.
                contentDescription = if (item.badge > 0 && item.badgeA11yHint != null) {
                    "${item.title}, ${item.badgeA11yHint}"
                } else {
                    item.title
                }
            },
        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            DSIconView(
                icon = item.icon,
                size = 22.dp,
                tint = tint,
                modifier = Modifier.graphicsLayer {
                    // Scaling in graphicsLayer leaves the layout size unchanged, so the 1.08
                    // growth of the active icon does not shift the label.
                    scaleX = iconScale
                    scaleY = iconScale
                },
            )
            DSBadge(
                count = item.badge,
                modifier = Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-6).dp),
            )
        }
        Text(text = item.title, color = tint, style = DSFont.tabLabel)
    }
}
