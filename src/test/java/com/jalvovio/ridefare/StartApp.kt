/*
 * Launches MainActivity once and prints the semantics tree of the first screen. It asserts
 * nothing, so it passes whatever that screen shows.
 */
package com.jalvovio.ridefare

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's start here, not a test: Robolectric hosts MainActivity as a device would, and this prints what the
// first screen shows. Run it by name: mvn -q test -Dtest=StartApp
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    @Test
    fun start() {
        // createEmptyComposeRule picks up the content of whatever activity is launched here.
        ActivityScenario.launch(MainActivity::class.java)
        println(composeRule.onRoot().printToString())
    }
}
