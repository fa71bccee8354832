/*
 * Suspends on the view model's imagePicker and returns its image or null.
 */
package com.dranotia.compose

internal suspend fun ImageChooser(
    viewModel: CustomerSupportViewModel
): CustomerSupportImage? =
    viewModel.imagePicker()
