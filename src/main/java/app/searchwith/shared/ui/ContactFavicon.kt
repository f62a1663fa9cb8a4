/*
 * Draws a round badge: a filled circle with either the domain's first letter or a search icon
 * centred inside it.
 */
package app.searchwith.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** A circle in [containerColor] with the first letter of [domain], or a search mark when there is none. */
@Composable
fun ContactFavicon(domain: String?, size: Dp, fallbackSize: Dp, containerColor: Color) {
    Box(Modifier.size(size).background(containerColor, CircleShape), contentAlignment = Alignment.Center) {
        // Only null selects the icon; an empty domain gives an empty Text. For example,
        // "google.com" shows "G". contentColorFor takes the matching on-color from the theme's
        // scheme, so the letter contrasts with containerColor.
        if (domain == null) Icon(Icons.Filled.Search, "No icon", Modifier.size(fallbackSize))
        else Text(domain.take(1).uppercase(), color = contentColorFor(containerColor))
    }
}
