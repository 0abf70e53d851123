package io.evvitra.support.feature.chat

import io.evvitra.support.core.designsystem.DSIcon

/** Action offered in the image viewer. */
class ImageViewerAction(val title: String, val icon: DSIcon, val handler: () -> Unit)
