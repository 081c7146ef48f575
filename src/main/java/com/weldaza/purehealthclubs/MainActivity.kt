/*
 * Shows one day's classes and books a tapped one. onCreate builds the class service, then composes
 * a screen whose state holds a loading flag and the class list. load fills both, first from a
 * launched effect and again after each booking. Every failure is only logged. Bookability is
 * checked here before any request is sent.
 */
package com.weldaza.purehealthclubs

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.booleanResource
import com.weldaza.fma.feature.book.classes.BookClassUtils
import com.weldaza.fma.feature.book.classes.compose.BookClassesListView
import com.weldaza.fma.server.api.xml.ClassService
import j1.ClassItem
import kotlinx.coroutines.launch
import logging.Logger
import settings.AppSettings
import syrenix.SyreNixProvider
import java.time.LocalDate

/**
 * The launcher: today's classes from the class web service; tapping a bookable one books it.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val classService = ClassService(AppSettings(this), SyreNixProvider.httpClient)
        // Captured once, so the screen stays on this day until the activity is recreated, even
        // past midnight.
        val today = LocalDate.now()
        setContent {
            // remember survives recomposition but not recreation, so a rotation shows placeholders
            // and loads afresh.
            var isLoading by remember { mutableStateOf(true) }
            var classes by remember { mutableStateOf(emptyList<ClassItem>()) }
            val scope = rememberCoroutineScope()

            // On failure the previous list stays; isLoading is cleared either way, so a failed
            // first load shows the empty-day view.
            suspend fun load() {
                try {
                    classes = classService.getClasses(today)
                } catch (e: Exception) {
                    Logger.warn("Loading the classes failed: %s", e)
                }
                isLoading = false
            }

            // The Unit key runs the first load once, when this content enters composition.
            LaunchedEffect(Unit) { load() }
            Column {
                BookClassesListView(
                    isLoading = isLoading,
                    listState = rememberLazyListState(),
                    classList = classes,
                    selectedDate = today,
                    showDuration = booleanResource(R.bool.show_duration),
                    showClassCapacity = booleanResource(R.bool.show_class_capacity),
                ) { position ->
                    val item = classes[position]
                    // Taps on rows that fail the rule are ignored, and no request is sent.
                    if (BookClassUtils.isBookable(item)) {
                        // The remembered scope cancels the booking if this content leaves
                        // composition.
                        scope.launch {
                            try {
                                classService.addClientToClass(item.id)
                                // Reloads so counts and labels reflect the booking; a failed
                                // booking skips this, and since isLoading stays false no
                                // placeholder shows during the refresh.
                                load()
                            } catch (e: Exception) {
                                Logger.warn("Booking class %d failed: %s", item.id, e)
                            }
                        }
                    }
                }
            }
        }
    }
}
