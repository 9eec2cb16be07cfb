/*
 * Keeps fixed button labels and icons as top-level composable lambdas, so callers reuse one
 * instance per piece instead of building new lambdas on recomposition.
 */
package app.bramp.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The RowScope receiver fits the content slot of Material3 buttons.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = {
  Text("Close", color = muted)
}

/**
 * Smaller 12 sp text, unlike Close.
 */
internal val earlierLabel: @Composable RowScope.() -> Unit = {
  Text("Earlier", color = muted, fontSize = 12.sp)
}

internal val laterLabel: @Composable RowScope.() -> Unit = {
  Text("Later", color = muted, fontSize = 12.sp)
}

internal val wrongLyricsLabel: @Composable RowScope.() -> Unit = {
  Text("Wrong lyrics", color = muted, fontSize = 12.sp)
}

/**
 * The string is the icon's accessibility content description.
 */
internal val previousIcon: @Composable () -> Unit = {
  Icon(BrampIcons.Previous, "Previous", Modifier.size(30.dp))
}

internal val nextIcon: @Composable () -> Unit = {
  Icon(BrampIcons.Next, "Next", Modifier.size(30.dp))
}
