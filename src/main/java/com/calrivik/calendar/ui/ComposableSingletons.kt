/*
 * Supplies fixed Compose content for a settings screen: a "Settings" title, a back-arrow icon, and
 * edit, delete and add icons, plus a 64 dp spacer. Each is a value in one object, so it is built
 * once when the object first loads, and every caller gets that same lambda instead of a new one.
 */
package com.calrivik.calendar.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The back arrow passes a null content description, so accessibility services do not announce it,
 * while the other three icons have labels. The spacer takes a LazyItemScope receiver, so it can
 * only be called inside that scope, such as the item content of a lazy list.
 */
public object ComposableSingletons {

  // Title
  public val titleLambda: @Composable () -> Unit = {
      Text("Settings")
  }

  // Navigation Icon
  public val arrowBackLambda: @Composable () -> Unit = {
      Icon(
          Icons.AutoMirrored.Filled.ArrowBack,
          contentDescription = null
      )
  }

  // Rename Icon
  public val renameLambda: @Composable () -> Unit = {
      Icon(Icons.Filled.Edit, "Rename")
  }

  // Delete Icon
  public val deleteLambda: @Composable () -> Unit = {
      Icon(Icons.Filled.Delete, "Delete")
  }

  // Add Icon
  public val addLambda: @Composable () -> Unit = {
      Icon(Icons.Filled.Add, "Add calendar")
  }

  // Spacer (LazyItemScope)
  public val spacerLambda: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(64.dp))
  }
}
