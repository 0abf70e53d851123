package io.evvitra.support.core.designsystem

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Placeholder shapes in a 24 x 24 box. The icon art is missing: each icon is one plain solid
// shape, tinted by the caller.
private const val CIRCLE = "M12,3a9,9 0 1,1 0,18a9,9 0 1,1 0,-18z"
private const val DOT = "M12,7a5,5 0 1,1 0,10a5,5 0 1,1 0,-10z"
private const val RING = "M12,3a9,9 0 1,1 0,18a9,9 0 1,1 0,-18zM12,7a5,5 0 1,0 0,10a5,5 0 1,0 0,-10z"
private const val SQUARE = "M4,4h16v16h-16z"
private const val DIAMOND = "M12,2l10,10l-10,10l-10,-10z"
private const val UP = "M12,3l9,17h-18z"
private const val DOWN = "M3,4h18l-9,17z"
private const val LEFT = "M19,3v18l-14,-9z"
private const val RIGHT = "M5,3l14,9l-14,9z"
private const val BAR = "M3,9h18v6h-18z"
private const val PILLAR = "M9,3h6v18h-6z"
private const val CROSS = "M9,3h6v6h6v6h-6v6h-6v-6h-6v-6h6z"
private const val HALF = "M3,16a9,9 0 0,1 18,0z"

enum class DSIcon(private val shape: String) {
    Activity(PILLAR),
    AlertTriangle(UP),
    AlignLeft(BAR),
    Archive(SQUARE),
    ArrowUp(UP),
    Bell(HALF),
    Camera(SQUARE),
    CheckCircle(CIRCLE),
    Checkmark(DIAMOND),
    ChevronDown(DOWN),
    ChevronLeft(LEFT),
    ChevronRight(RIGHT),
    ClosedTicket(RING),
    Contrast(HALF),
    Copy(SQUARE),
    Download(DOWN),
    FaceId(RING),
    FileText(PILLAR),
    Folder(SQUARE),
    Globe(CIRCLE),
    InfoCircle(RING),
    Key(PILLAR),
    LogOut(RIGHT),
    Mail(BAR),
    Message(CIRCLE),
    MessageSquarePlus(CROSS),
    Photo(SQUARE),
    PhotoStack(DIAMOND),
    Plus(CROSS),
    Reply(LEFT),
    Search(RING),
    Send(RIGHT),
    Settings(DOT),
    Share2(UP),
    Shield(DOWN),
    ShieldAlert(DIAMOND),
    ShoppingBag(SQUARE),
    ShowInChat(CIRCLE),
    SquarePen(DIAMOND),
    Tag(DOT),
    TouchId(RING),
    Trash(PILLAR),
    User(DOT),
    Xmark(CROSS),
    Zap(UP);

    /** Black; [DSIconView] and [androidx.compose.material3.Icon] tint it. */
    val vector: ImageVector by lazy {
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(addPathNodes(shape), pathFillType = PathFillType.EvenOdd, fill = SolidColor(Color.Black))
            .build()
    }
}

/**
 * Draws [icon] at [size], tinted. The screens name the icon `icon`, `id` or `name` and the tint
 * `tint` or `color`: each second name defaults to the first, and the last is the one drawn.
 */
@Composable
fun DSIconView(
    icon: DSIcon? = null,
    size: Dp = 24.dp,
    tint: Color = LocalPalette.current.textPrimary,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    id: DSIcon? = icon,
    name: DSIcon? = id,
    color: Color = tint,
) {
    Icon(
        imageVector = requireNotNull(name).vector,
        contentDescription = contentDescription,
        modifier = modifier.size(size),
        tint = color,
    )
}
