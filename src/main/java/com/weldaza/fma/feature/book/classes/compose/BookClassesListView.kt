/*
 * Shows the class list for the selected date in one of three states. While loading it shows four
 * placeholder rows under a header placeholder. When the list is empty it shows a date header and
 * an empty-state message. Otherwise it shows a scrolling list of class rows under the date header,
 * and a tapped row's index goes back through onItemClicked.
 */
package com.weldaza.fma.feature.book.classes.compose

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weldaza.fma.feature.book.classes.BookClassUtils
import com.weldaza.fma.feature.common.composables.EmptyListItemView
import com.weldaza.fma.feature.common.composables.ListHeaderPlaceholderView
import com.weldaza.fma.feature.common.composables.ListHeaderView
import com.weldaza.purehealthclubs.R
import j1.ClassItem
import j3.DateFormats
import java.time.LocalDate

@Composable
fun BookClassesListView(
    isLoading: Boolean,
    listState: LazyListState,
    classList: List<ClassItem>,
    selectedDate: LocalDate?,
    showDuration: Boolean,
    showClassCapacity: Boolean,
    onItemClicked: (position: Int) -> Unit,
) {
    if (isLoading) {
        // The placeholder list uses the same listState as the real list, so both use one scroll
        // position.
        LazyColumn(state = listState) {
            // placeholder rows shown while the classes are loading
            items(4) { index ->
                val showDivider = index != 3
                if (index == 0) {
                    // The header is drawn inside the first item, so it scrolls away with the rows
                    // instead of staying pinned.
                    ListHeaderPlaceholderView()
                }
                BookClassesListItemPlaceholderView(showDivider)
            }
        }
    } else {
        // This branch has no LazyColumn, so listState is not attached to anything while the list
        // is empty.
        if (classList.isEmpty()) {
            // If selectedDate is null, the string template gives the literal text "null".
            ListHeaderView("${selectedDate?.format(DateFormats.formatter())}")
            EmptyListItemView(
                text = stringResource(id = R.string.no_classes_available),
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        } else {
            LazyColumn(state = listState) {
                items(classList.size) { index ->
                    val isLast = index == classList.size - 1
                    if (index == 0) {
                        ListHeaderView("${selectedDate?.format(DateFormats.formatter())}")
                    }
                    BookClassesListItemView(
                        item = classList[index],
                        showDuration = showDuration,
                        showClassCapacity = showClassCapacity,
                        isBookable = BookClassUtils.isBookable(classList[index]),
                        showDivider = !isLast // no divider after the last item
                    ) {
                        // The row's index is passed instead of the item, so the caller looks the
                        // class up in its own list.
                        onItemClicked(index)
                    }
                }
            }
        }
    }
}
