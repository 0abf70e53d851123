/*
 * Maps a staff title to a localized sender label. It reads string resources through
 * stringResource, so it can only be called from composable code.
 */
package io.evvitra.support.feature.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.evvitra.support.core.l10n.R
import io.evvitra.support.core.models.StaffTitle

/** Подпись отправителя-сотрудника по его должности; без должности — общая подпись поддержки. */
@Composable
fun staffSenderLabel(title: StaffTitle?): String = when (title) {
  StaffTitle.OWNER -> stringResource(R.string.chat_staff_title_owner)
  StaffTitle.SENIOR_OPERATOR -> stringResource(R.string.chat_staff_title_senior_operator)
  StaffTitle.OPERATOR -> stringResource(R.string.chat_staff_title_operator)
  StaffTitle.TRAINEE -> stringResource(R.string.chat_staff_title_trainee)
  // A null title falls back to the general support label instead of a title-specific one.
  null -> stringResource(R.string.chat_sender_support)
}
