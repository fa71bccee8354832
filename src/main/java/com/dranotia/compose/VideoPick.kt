/*
 * Runs the view model's videoPicker and copies each compression progress report into UI state,
 * marking picking and compressing as active.
 */
package com.dranotia.compose

internal suspend fun VideoPick(
    viewModel: CustomerSupportViewModel,
    expected: Int
): CustomerSupportVideo? =
    viewModel.videoPicker { progress ->
        if (!viewModel.disposed && expected == viewModel.videoGeneration) {
            viewModel.update {
                it.copy(
                    pickingVideo = true,
                    compressingVideo = true,
                    // Non-finite progress values are reported as 0
                    videoProgress = if (progress.isFinite()) {
                        // For example, 1.4 becomes 1 and -0.2 becomes 0.
                        progress.coerceIn(
                            0f,
                            1f
                        )
                    } else {
                        0f
                    }
                )
            }
        }
    }
