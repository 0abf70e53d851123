/*
 * Renders a VideoCard as a tappable column: a 16:9 poster area with a play badge, a kicker label
 * and the optional title. The poster path goes through the caller's imageUrl function before
 * loading. Tapping anywhere on the column asks the platform URI handler to open card.url. The
 * caller fixes the width, and the poster height is derived from it.
 */
package io.evvitra.support.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.VideoCard

/**
 * Video card sent by support: a 16:9 poster with a play badge, the "Video" kicker and the title.
 * Tapping opens the video's url.
 */
@Composable
fun VideoCardView(card: VideoCard, imageUrl: (String) -> String, width: Dp) {
    val palette = LocalPalette.current
    val uriHandler = LocalUriHandler.current
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // lambda.
    val openLabel = stringResource(R.string.chat_video_open)
    // runCatching swallows any exception openUri throws, so a link no app can open leaves the
    // screen unchanged instead of crashing.
    Column(
        modifier = Modifier
            .width(width)
            .padding(top = 2.dp)
            .clickable { runCatching { uriHandler.openUri(card.url) } }
            .semantics { contentDescription = openLabel },
    ) {
        // Height is width times 9/16, so a 240 dp card gets a 135 dp poster. The skeleton colour
        // shows while the poster loads, or when there is no poster.
        Box(
            modifier = Modifier
                .size(width, width * 9f / 16f)
                .clip(RoundedCornerShape(Radius.md))
                .background(palette.bgSkeleton),
            contentAlignment = Alignment.Center,
        ) {
            // Without a poster, only the skeleton fill and the play badge appear.
            card.poster?.let { poster ->
                AsyncImage(
                    model = imageUrl(poster),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // Declared after the poster, so the half-transparent circle draws on top of it,
            // centred by the parent's alignment.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                VoiceIconView(VoiceGlyph.Play, size = 18.dp, tint = Color.White)
            }
        }
        Text(
            text = stringResource(R.string.chat_video_kicker),
            color = palette.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 6.dp),
        )
        // A null title leaves only the kicker under the poster.
        card.title?.let { title ->
            Text(text = title, color = palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}
