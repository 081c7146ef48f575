/*
 * Draws one row of the book-classes list, and the grey row shown in its place while data loads.
 * Both use the same padding and weighted layout, so the two line up. The real row reads everything
 * from the ClassItem except bookability, which the caller decides and passes in. Tapping anywhere
 * on the row calls onClick whatever the bookability, and that includes the divider. Both rows end
 * with the same one-dp divider when asked, drawn by the private ListDivider.
 */
package com.weldaza.fma.feature.book.classes.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weldaza.fma.feature.common.composables.PlaceholderBar
import com.weldaza.purehealthclubs.R
import j1.ClassItem
import java.time.Duration
import java.time.format.DateTimeFormatter

/**
 * Twelve-hour clock with AM/PM in the default locale, shared across rows since DateTimeFormatter
 * is immutable; a class from 12:00 to 12:45 shows as 12:00 PM and 12:45 PM.
 */
private val timeFormat = DateTimeFormatter.ofPattern("h:mm a")

/**
 * One class: its name and times, its length and capacity when asked, and whether it can be booked.
 */
@Composable
fun BookClassesListItemView(
    item: ClassItem,
    showDuration: Boolean,
    showClassCapacity: Boolean,
    isBookable: Boolean,
    showDivider: Boolean,
    onClick: () -> Unit,
) {
    // One style for the three grey detail lines (time, duration, capacity), resolved once per
    // composition.
    val secondary = TextStyle(color = colorResource(R.color.text_secondary), fontSize = 13.sp)
    // The click sits on the outer Column, so the divider below the row is part of the tap target.
    Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the text column all the width the status label leaves, so long names
            // wrap rather than push the label off the row.
            Column(modifier = Modifier.weight(1f)) {
                BasicText(
                    text = item.name,
                    style = TextStyle(
                        color = colorResource(R.color.text_primary),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                )
                BasicText(
                    text = stringResource(
                        R.string.class_time_range,
                        item.startDateTime.format(timeFormat),
                        item.endDateTime.format(timeFormat)
                    ),
                    style = secondary
                )
                if (showDuration) {
                    // Whole minutes between start and end, truncated: 9:00 to 9:45 gives 45, and
                    // an end before the start would give a negative count.
                    val minutes = Duration.between(item.startDateTime, item.endDateTime).toMinutes()
                    BasicText(text = stringResource(R.string.class_duration, minutes), style = secondary)
                }
                // Booked over capacity through the resource text, e.g. 10 and 10 for a full class.
                if (showClassCapacity) {
                    BasicText(
                        text = stringResource(R.string.class_capacity, item.totalBooked, item.maxCapacity),
                        style = secondary
                    )
                }
            }
            // The one flag picks both the label and its colour, so the two always agree.
            BasicText(
                text = stringResource(if (isBookable) R.string.class_bookable else R.string.class_not_bookable),
                style = TextStyle(
                    color = colorResource(if (isBookable) R.color.bookable else R.color.not_bookable),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
        if (showDivider) {
            ListDivider()
        }
    }
}

/**
 * A row's shape while the classes load: solid grey where the texts will stand.
 */
@Composable
fun BookClassesListItemPlaceholderView(showDivider: Boolean) {
    // Resolved here in composition because stringResource is composable and cannot be called
    // inside the semantics lambda, which only captures the string.
    val loading = stringResource(R.string.loading)
    // Each placeholder row carries the loading text as its description, which is how the list
    // tests count placeholder rows.
    Column(modifier = Modifier.fillMaxWidth().semantics { contentDescription = loading }) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // Two bars stand for the name and time lines, with a 6 dp gap between them; the 48
                // dp bar on the right stands for the status label.
                PlaceholderBar(width = 140, height = 16)
                Spacer(modifier = Modifier.height(6.dp))
                PlaceholderBar(width = 100, height = 12)
            }
            PlaceholderBar(width = 48, height = 16)
        }
        if (showDivider) {
            ListDivider()
        }
    }
}

/**
 * Shared by both rows so real and placeholder dividers look the same.
 */
@Composable
private fun ListDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(colorResource(R.color.divider))
    )
}
