/*
 * One toast entry, whose random id keeps toasts with identical text distinct.
 */
package io.evvitra.support.core.designsystem

import java.util.UUID

data class ToastData(
    val kind: ToastKind,
    val message: String,
    val id: UUID = UUID.randomUUID(),
)
