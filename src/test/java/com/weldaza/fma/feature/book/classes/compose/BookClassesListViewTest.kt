/*
 * Robolectric tests that set the class list view into a bare activity and check what it shows.
 * They cover placeholders while loading, the header and empty text for a day with no classes, and
 * a row per class whose tap reports its position. The duration and capacity lines are switched on
 * in every test.
 */
package com.weldaza.fma.feature.book.classes.compose

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import j1.ClassItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class BookClassesListViewTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val day = LocalDate.of(2026, 12, 15)
    /**
     * Positions passed to the tap callback, in order.
     */
    private val clicked = mutableListOf<Int>()

    private fun show(isLoading: Boolean, classes: List<ClassItem>) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Column {
                BookClassesListView(isLoading, rememberLazyListState(), classes, day, true, true) { clicked += it }
            }
        }
    }

    /**
     * The class id sets the start hour, 9 plus id, and each class runs 45 minutes with room for
     * 10; id 3 thus starts at noon.
     */
    private fun item(id: Int, name: String, booked: Int) =
        ClassItem(id, name, day.atTime(9 + id, 0), day.atTime(9 + id, 45), 10, booked, false, true)

    @Test
    fun loadingShowsPlaceholderRows() {
        show(isLoading = true, classes = listOf(item(1, "Yoga", 0)))
        // Four nodes carry the loading description, and the given class's name stays hidden while
        // isLoading is true.
        rule.onAllNodesWithContentDescription("Loading").assertCountEquals(4)
        rule.onAllNodesWithText("Yoga").assertCountEquals(0)
    }

    @Test
    fun anEmptyDayShowsTheHeaderAndTheNoClassesText() {
        show(isLoading = false, classes = emptyList())
        // The header is the day as a full weekday, month name and day of month.
        rule.onNodeWithText("Tuesday, December 15").assertExists()
        rule.onNodeWithText("No classes available on this day").assertExists()
    }

    @Test
    fun classesShowTheHeaderAndARowEachAndATapHandsOnThePosition() {
        // Yoga is full at 10 of 10, so it alone reads Unavailable; Spin and Pilates read Book.
        show(isLoading = false, classes = listOf(item(1, "Yoga", 10), item(2, "Spin", 3), item(3, "Pilates", 0)))
        rule.onAllNodesWithText("Tuesday, December 15").assertCountEquals(1)
        rule.onNodeWithText("Yoga").assertExists()
        rule.onNodeWithText("10/10 booked").assertExists()
        // Pilates, id 3, runs from 12:00 to 12:45.
        rule.onNodeWithText("12:00 PM – 12:45 PM").assertExists()
        rule.onAllNodesWithText("45 min").assertCountEquals(3)
        rule.onAllNodesWithText("Unavailable").assertCountEquals(1)
        rule.onAllNodesWithText("Book").assertCountEquals(2)

        rule.onNodeWithText("Pilates").performClick()
        rule.waitForIdle()
        // Pilates sits at index 2, so the tap reports 2.
        assertEquals(listOf(2), clicked)
    }
}
