/*
 * Helpers shared by the Robolectric tests. They read all text on screen, tap by text, wait up to 5
 * s for conditions reached through the main looper, press Back, move host time, and expose the
 * shadow vibrator. Actions end with waitForIdle so the next read sees the recomposed screen.
 */
package com.valmevan.app

import android.content.Context
import android.os.Looper
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.valmevan.app.core.SessionCode
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/** What the tests read from and do to the host: the screen, Back, time and the vibrator. */
typealias App = AndroidComposeTestRule<*, out ComponentActivity>

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric gives each test a new Application in one process, while lifecycle keeps the first
 * one in a static factory that would build this test's view models on an earlier test's settings.
 */
fun forgetEarlierApplication() {
    // Clears the static field by reflection. The name must match the lifecycle library's private
    // field, or getDeclaredField throws.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}

fun App.texts(): List<String> {
    waitForIdle()
    // Walks the unmerged tree so text inside merged nodes, such as button labels, is listed on its
    // own, and adds the contents of editable fields.
    return onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { n ->
        n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)
    }
}

fun App.tap(text: String) {
    // Scrolls first where possible. runCatching lets taps on nodes outside a scrolling container
    // go ahead.
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

/** Waits for work of other threads too, which reaches the screen through the main looper. */
fun App.waitFor(condition: () -> Boolean) = waitUntil(5_000) { waitForIdle(); condition() }

fun App.waitForText(text: String) = waitFor { texts().any { it.contains(text) } }

fun App.sessionCode(): String {
    // Waits for any displayed text that is a valid session code, then returns the first such text.
    waitFor { texts().any(SessionCode::isValid) }
    return texts().first(SessionCode::isValid)
}

fun App.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Lets host time pass: the main looper's delayed work and SystemClock. */
fun App.wait(ms: Long) {
    runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)) }
    waitForIdle()
}

/**
 * The default vibrator's shadow, whose pattern the tests compare with each signal's expected
 * timings.
 */
val vibrator: ShadowVibrator
    get() = shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
