/*
 * Bundles one tab's route string, label text and vector icon.
 */
package com.mivatix.hulu.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabBarItemData(
  val route: String,
  val label: String,
  val icon: ImageVector
)
