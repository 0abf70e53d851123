/*
 * The three categories of toast that ToastCenter.show accepts as its kind.
 */
package io.evvitra.support.core.designsystem

enum class ToastKind {
    Success,
    Info,
    Error,
}
