/*
 * Shared list pieces: a day header, its loading placeholder, the text for an empty list, and the
 * grey bar that every placeholder is made of. The header and its placeholder both use the
 * full-width header background, so that stripe stays in place while data loads.
 */
package com.weldaza.fma.feature.common.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldaza.purehealthclubs.R

/**
 * The header above a list's rows, such as the day of a class list.
 */
@Composable
fun ListHeaderView(text: String) {
    // Background comes before padding in the chain, so the colour fills the padded area, not just
    // the text bounds.
    BasicText(
        text = text,
        style = TextStyle(
            color = colorResource(R.color.text_primary),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        ),
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.header_background))
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

/**
 * A solid grey bar where the header's text will stand once loaded.
 */
@Composable
fun ListHeaderPlaceholderView() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.header_background))
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        // Fixed 160 by 14 dp bar inside the header padding.
        PlaceholderBar(width = 160, height = 14)
    }
}

/**
 * The text that stands in a list with no rows.
 */
@Composable
fun EmptyListItemView(text: String, modifier: Modifier = Modifier) {
    // Padding is appended after the caller's modifier, so caller padding or size applies outside
    // these 24 dp.
    BasicText(
        text = text,
        style = TextStyle(color = colorResource(R.color.text_secondary), fontSize = 14.sp),
        modifier = modifier.padding(vertical = 24.dp)
    )
}

/**
 * A solid grey shape of the given size in dp, where text will stand.
 */
@Composable
fun PlaceholderBar(width: Int, height: Int, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, then the fixed size and colour; plain ints become dp, so
    // width 140 gives a 140 dp bar.
    Box(
        modifier = modifier
            .size(width.dp, height.dp)
            .background(colorResource(R.color.placeholder))
    )
}
