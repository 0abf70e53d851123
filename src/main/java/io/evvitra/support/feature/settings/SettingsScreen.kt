/*
 * Builds the settings screen as one scrolling Compose column of cards, reading user, push,
 * wallpaper and locale state from SettingsViewModel flows and the theme from ThemeManager.
 * SettingsCard holds a title and its rows, SettingsRow and InfoRow lay out an icon chip, a label
 * and a trailing value or link arrow, and RowDivider separates rows. Taps either hand off to the
 * navigation callbacks the caller passes in, open system or legal pages through the Context, or
 * change local state such as the logout dialog and the theme dropdown. Logout reaches the view
 * model only after the user confirms the dialog. Small helpers map state enums to string resources
 * and read the app version from the package manager.
 */
package io.evvitra.support.feature.settings

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import io.evvitra.support.core.designsystem.DSFont
import io.evvitra.support.core.designsystem.DSIcon
import io.evvitra.support.core.designsystem.DSIconView
import io.evvitra.support.core.designsystem.LocalPalette
import io.evvitra.support.core.designsystem.LogoPathData
import io.evvitra.support.core.designsystem.Radius
import io.evvitra.support.core.designsystem.Spacing
import io.evvitra.support.core.designsystem.ThemeManager
import io.evvitra.support.core.designsystem.ThemeMode
import io.evvitra.support.core.l10n.R as L10nR
import kotlin.LazyThreadSafetyMode

/**
 * Top-level settings screen: profile card, settings rows, legal links, logout and
 * account deletion.
 */
@Composable
public fun SettingsScreen(
    themeManager: ThemeManager,
    onOpenWallpaperPicker: () -> Unit,
    onOpenLocalePicker: () -> Unit,
    onOpenDeleteAccount: () -> Unit,
    deregisterPush: suspend () -> Unit = {},
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Each flow is collected only while the lifecycle is at least STARTED, so row values recompose
    // as the view model emits; pushRow drives both the text and the colour of the push row.
    val pushRow by viewModel.pushState.collectAsStateWithLifecycle()
    val user by viewModel.user.collectAsStateWithLifecycle()
    val wallpaper by viewModel.wallpaper.collectAsStateWithLifecycle()
    val mode by viewModel.localeMode.collectAsStateWithLifecycle()
    // Kept with remember, so it lives only as long as this composition; leaving the screen and
    // coming back starts with the dialog hidden.
    var showLogoutConfirm by remember { mutableStateOf(false) }

    // Re-check the push state every time the screen is resumed.
    LaunchedEffect(Unit) {
        // repeatOnLifecycle starts the block each time the owner reaches RESUMED and cancels it
        // when the owner drops below that, so the refresh also runs after returning from the
        // system notification page. Keyed on Unit, the effect itself is launched once per entry
        // into composition.
        owner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            refreshSettingsScreen(viewModel)
        }
    }

    // Order matters here: modifiers before verticalScroll apply to the fixed container, so the
    // status bar inset does not scroll, while the padding after it scrolls with the content; the
    // 120dp bottom padding keeps extra space after the delete row.
    Column(
        Modifier
            .fillMaxSize()
            .background(palette.bgBase)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.xxl)
            .padding(top = Spacing.xxl, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.xxl),
    ) {
        // User profile card — logo mark + nickname + email.
        ProfileCard(
            nickname = user?.nickname
                ?: stringResource(L10nR.string.settings_user_role),
            email = user?.email ?: "",
        )

        // Settings card — all top-level rows.
        SettingsCard(title = stringResource(L10nR.string.settings_title)) {
            // 1. Push permission
            Box(
                modifier = Modifier
                    .pressableOpacity { openNotificationSettings(context) }
            ) {
                // The whole row sits inside the pressable Box, so a tap anywhere on it calls
                // openNotificationSettings; unlike the next rows it shows no chevron.
                SettingsRow(
                    label = stringResource(L10nR.string.settings_push_label),
                    value = stringResource(pushRow.labelRes),
                    valueColor = when (pushRow) {
                        // There is no else branch, so this when must cover every PushRowState; a
                        // new state needs a colour here and a string in labelRes below. Only
                        // Enabled and Error get status colours, and Checking and Disabled share
                        // the muted one.
                        SettingsViewModel.PushRowState.Enabled -> palette.success
                        SettingsViewModel.PushRowState.Error -> palette.warning
                        SettingsViewModel.PushRowState.Checking,
                        SettingsViewModel.PushRowState.Disabled,
                        -> palette.textMuted
                    },
                    leadingIcon = DSIcon.Bell,
                )
            }
            // Dividers go between rows only, never after the last one, and SettingsCard's spacing
            // also applies above and below each divider.
            RowDivider()
            // 2. Wallpaper
            Box(
                modifier = Modifier.pressableOpacity(onClick = onOpenWallpaperPicker)
            ) {
                SettingsRow(
                    label = stringResource(L10nR.string.settings_wallpaper_label),
                    value = stringResource(wallpaper.labelRes),
                    valueColor = palette.textMuted,
                    leadingIcon = DSIcon.Photo,
                    showsChevron = true,
                )
            }
            RowDivider()
            // 3. Language
            Box(
                modifier = Modifier.pressableOpacity(onClick = onOpenLocalePicker)
            ) {
                SettingsRow(
                    label = stringResource(L10nR.string.settings_language_label),
                    value = stringResource(mode.labelRes),
                    valueColor = palette.textMuted,
                    leadingIcon = DSIcon.Globe,
                    showsChevron = true,
                )
            }
            RowDivider()
            // 4. Theme (contains the dropdown)
            ThemeRow(themeManager = themeManager)
            // The version row after this divider has no tap target, and its value sits in
            // remember, so the package manager is queried only when that slot is first composed.
            RowDivider()
            // 5. Version
            SettingsRow(
                label = stringResource(L10nR.string.settings_version_label),
                value = remember { appVersionName(context) },
                valueColor = palette.textMuted,
                leadingIcon = DSIcon.InfoCircle,
            )
        }

        // Documentation card — Terms / Privacy / Support legal pages.
        SettingsCard(title = stringResource(L10nR.string.settings_info_section_title)) {
            // Each legal row passes LegalPages.open the Context, the page to show and the elevated
            // background colour of the current palette.
            InfoRow(
                label = stringResource(L10nR.string.settings_info_terms),
                icon = DSIcon.FileText,
                onClick = { LegalPages.open(context, LegalPage.Terms, palette.bgElevated) },
            )
            RowDivider()
            InfoRow(
                label = stringResource(L10nR.string.settings_info_privacy),
                icon = DSIcon.Shield,
                onClick = { LegalPages.open(context, LegalPage.Privacy, palette.bgElevated) },
            )
            RowDivider()
            InfoRow(
                label = stringResource(L10nR.string.settings_info_support),
                icon = DSIcon.Message,
                onClick = { LegalPages.open(context, LegalPage.Support, palette.bgElevated) },
            )
        }

        // Logout — outlined error card.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pressableOpacity { showLogoutConfirm = true }
                .background(palette.errorAlpha08, RoundedCornerShape(Radius.lg))
                .border(1.dp, palette.errorAlpha20, RoundedCornerShape(Radius.lg))
                .heightIn(min = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DSIconView(DSIcon.LogOut, size = 18.dp, tint = palette.errorText)
                Text(
                    text = stringResource(L10nR.string.settings_logout),
                    color = palette.errorText,
                    style = DSFont.button,
                )
            }
        }

        // Delete account — error-tinted ghost row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pressableOpacity(onClick = onOpenDeleteAccount)
                .padding(vertical = Spacing.sm)
                .heightIn(min = 44.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Unlike logout, this row opens no dialog on this screen; the tap goes straight to
            // onOpenDeleteAccount.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DSIconView(DSIcon.Trash, size = 16.dp, tint = palette.error)
                Text(
                    text = stringResource(L10nR.string.settings_delete_account),
                    style = DSFont.body.copy(fontWeight = FontWeight.SemiBold),
                    color = palette.error,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }

    // The dialog is composed outside the Column, so it is not part of the scrolling content; it is
    // shown whenever showLogoutConfirm is true.
    if (showLogoutConfirm) {
        // Tapping outside, pressing back and Cancel all just clear the flag. Only the confirm
        // button clears it and then calls viewModel.logout with deregisterPush, which is a no-op
        // suspend lambda when the caller passes none.
        AlertDialog(
            onDismissRequest = { showLogoutConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLogoutConfirm = false
                        viewModel.logout(deregisterPush)
                    },
                ) {
                    Text(
                        stringResource(L10nR.string.settings_logout_confirm_action),
                        color = palette.error,
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutConfirm = false }) {
                    Text(stringResource(L10nR.string.common_actions_cancel), color = palette.textPrimary)
                }
            },
            title = {
                Text(
                    text = stringResource(L10nR.string.settings_logout_confirm_title),
                    style = DSFont.heading,
                    color = palette.textPrimary,
                )
            },
            text = {
                Text(
                    text = stringResource(L10nR.string.settings_logout_confirm_message),
                    style = DSFont.body,
                    color = palette.textSecondary,
                )
            },
            containerColor = palette.bgElevated,
        )
    }
}

/**
 * The caller resolves the fallbacks before this point, so nickname and email arrive as non-null
 * strings.
 */
@Composable
private fun ProfileCard(nickname: String, email: String) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.bgElevated, RoundedCornerShape(Radius.xl))
            .border(1.dp, palette.stroke, RoundedCornerShape(Radius.xl))
            .padding(Spacing.lg),
        horizontalArrangement = Arrangement.spacedBy(Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 60dp circle with the logo glyph.
        Box(
            modifier = Modifier
                .size(60.dp)
                .background(palette.accentAlpha15, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // A 48dp glyph inside the 60dp circle leaves a 6dp ring of the accent-tinted
            // background on each side: (60 - 48) / 2 = 6.
            LogoGlyph(size = 48.dp, color = palette.accent)
        }
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            Text(text = nickname, style = DSFont.heading, color = palette.textPrimary)
            Text(text = email, style = DSFont.body, color = palette.textMuted)
        }
    }
}

/** Renders the brand mark as a single tintable silhouette, scaled from its 1080-unit viewbox. */
@Composable
private fun LogoGlyph(size: Dp, color: Color) {
    Canvas(modifier = Modifier.size(size)) {
        val vbSize = 1080f
        // Scaling by the smaller side keeps the whole 1080-unit viewbox inside a non-square
        // canvas. For example, at 48dp on a 2x screen the canvas is 96px, so the factor is 96 /
        // 1080 ≈ 0.089.
        val scaleFactor = kotlin.math.min(this.size.width, this.size.height) / vbSize
        // Scaling about Offset.Zero maps the viewbox origin onto the canvas's top-left corner, so
        // the scaled path fills the canvas from there.
        withTransform({ scale(scaleFactor, scaleFactor, pivot = Offset.Zero) }) {
            drawPath(LogoPathData.composePath, color)
        }
    }
}

/**
 * Theme row — taps open a dropdown listing System / Dark / Light. The leading
 * icon is the contrast glyph.
 */
@Composable
private fun ThemeRow(themeManager: ThemeManager) {
    val palette = LocalPalette.current
    // menuOpen is local to this row. The outer Box is the anchor that DropdownMenu positions
    // itself against, which is why the row and the menu share it.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        Box(modifier = Modifier.pressableOpacity { menuOpen = true }) {
            // The theme strings come from this module's R, while the other rows use L10nR.
            SettingsRow(
                label = stringResource(R.string.settings_theme_label),
                value = stringResource(themeManager.mode.labelRes),
                valueColor = palette.textMuted,
                leadingIcon = DSIcon.Contrast,
                showsChevron = true,
            )
        }
        // Anchor the dropdown under the row.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
            shape = RoundedCornerShape(Radius.lg),
            containerColor = palette.bgElevated,
        ) {
            // One item per ThemeMode entry, in declaration order. Choosing an item calls
            // themeManager.set and closes the menu, and the checkmark marks the item equal to
            // themeManager.mode.
            ThemeMode.entries.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(item.labelRes),
                            style = DSFont.body,
                            color = palette.textPrimary,
                        )
                    },
                    onClick = {
                        themeManager.set(item)
                        menuOpen = false
                    },
                    trailingIcon = {
                        if (themeManager.mode == item) {
                            DSIconView(DSIcon.Checkmark, size = 16.dp, tint = palette.accent)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Unlike SettingsRow, the click target is the row itself rather than a wrapping Box, and the
 * trailing slot is a fixed external-link arrow instead of a value.
 */
@Composable
private fun InfoRow(
    label: String,
    icon: DSIcon,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .pressableOpacity(onClick = onClick)
            .padding(vertical = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsIconChip(icon = icon)
        Text(text = label, style = DSFont.body, color = palette.textPrimary)
        // The weighted spacer takes all free width, which pushes the arrow to the end edge
        // whatever the label length.
        Spacer(Modifier.weight(1f))
        // External-link affordance.
        Icon(
            imageVector = ExternalLinkIcon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = palette.textMuted,
        )
    }
}

/** Square external-link arrow, built from stroked paths on first use. */
private val ExternalLinkIcon: ImageVector by lazy(LazyThreadSafetyMode.NONE) {
    // lazy with LazyThreadSafetyMode.NONE builds the vector on first read without locking, and
    // every later read reuses that same ImageVector.
    ImageVector.Builder(
        name = "ExternalLink",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Three stroke-only subpaths on a 24-unit viewport, each 2 units wide with round caps and
        // joins. The white stroke is only a base colour, because Icon draws it with its tint
        // colour applied.
        listOf(
            "M15 3h6v6",
            "M10 14L21 3",
            "M21 14v5a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2h5",
        ).forEach { d ->
            addPath(
                pathData = addPathNodes(d),
                stroke = SolidColor(Color.White),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
}

/**
 * A 1dp full-width bar drawn purely as a background in the stroke colour, with no content of its
 * own.
 */
@Composable
public fun RowDivider() {
    val palette = LocalPalette.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(palette.stroke),
    )
}

@Composable
public fun SettingsCard(
    title: String,
    content: @Composable () -> Unit,
) {
    val palette = LocalPalette.current
    // The title and the content share one Column, so spacedBy(md) puts the same gap after the
    // title and between every row and divider the content emits; the title's bottom padding adds
    // xs more below it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.bgElevated, RoundedCornerShape(Radius.xl))
            .border(1.dp, palette.stroke, RoundedCornerShape(Radius.xl))
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        Text(
            text = title,
            style = DSFont.nickname,
            color = palette.textSecondary,
            modifier = Modifier.padding(bottom = Spacing.xs),
        )
        // content runs directly in this Column's scope, so whatever it emits stacks vertically
        // under the title.
        content()
    }
}

/**
 * Settings row with an optional leading icon chip, a label, a trailing value in
 * [valueColor] and an optional chevron.
 */
@Composable
public fun SettingsRow(
    label: String,
    value: String,
    valueColor: Color,
    leadingIcon: DSIcon? = null,
    showsChevron: Boolean = false,
) {
    val palette = LocalPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = Spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no leadingIcon the label starts at the row's edge, so such rows do not line up with
        // rows that have a chip.
        if (leadingIcon != null) {
            SettingsIconChip(icon = leadingIcon)
        }
        Text(text = label, style = DSFont.body, color = palette.textPrimary)
        // The spacer absorbs the free width, so the value and the optional chevron sit flush at
        // the end, and the label and value split whatever space remains.
        Spacer(Modifier.weight(1f))
        Text(text = value, style = DSFont.body, color = valueColor)
        if (showsChevron) {
            DSIconView(DSIcon.ChevronRight, size = 16.dp, tint = palette.textMuted)
        }
    }
}

/**
 * Compact icon chip rendered at the leading edge of settings rows — a fixed-size
 * frame so every leading icon lines up.
 */
@Composable
private fun SettingsIconChip(icon: DSIcon) {
    // The 26dp frame around an 18dp icon leaves 4dp on each side, which gives every leading icon
    // the same footprint.
    val palette = LocalPalette.current
    Box(
        modifier = Modifier.size(26.dp),
        contentAlignment = Alignment.Center,
    ) {
        DSIconView(icon, size = 18.dp, tint = palette.textSecondary)
    }
}

/**
 * Each push state maps to exactly one L10nR string, and because this when has no else branch, a
 * new state will not compile until it is mapped here.
 */
private val SettingsViewModel.PushRowState.labelRes: Int
    get() = when (this) {
        SettingsViewModel.PushRowState.Checking -> L10nR.string.settings_push_status_loading
        SettingsViewModel.PushRowState.Disabled -> L10nR.string.settings_push_status_off
        SettingsViewModel.PushRowState.Enabled -> L10nR.string.settings_push_status_on
        SettingsViewModel.PushRowState.Error -> L10nR.string.settings_push_status_error
    }

/**
 * Public and read by ThemeRow for both the row value and the dropdown items; unlike the push
 * labels, it resolves against this module's R.
 */
public val ThemeMode.labelRes: Int
    get() = when (this) {
        ThemeMode.SYSTEM -> R.string.settings_theme_mode_system
        ThemeMode.DARK -> R.string.settings_theme_mode_dark
        ThemeMode.LIGHT -> R.string.settings_theme_mode_light
    }

/**
 * Builds an ACTION_APP_NOTIFICATION_SETTINGS intent with EXTRA_APP_PACKAGE set to this app's
 * package, which asks the system for this app's notification page.
 */
private fun openNotificationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    // runCatching swallows any exception from startActivity, so a failed launch leaves the user on
    // this screen with no message.
    runCatching { context.startActivity(intent) }
}

/**
 * getPackageInfo with flags 0 asks for basic package info only. A thrown lookup error and a null
 * versionName both fall through to the literal fallback string.
 */
private fun appVersionName(context: Context): String = runCatching {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName
}.getOrNull() ?: "1.0.0"
