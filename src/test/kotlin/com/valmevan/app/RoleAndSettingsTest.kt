/*
 * Drives MainActivity through its Compose semantics nodes. One test checks that the chosen
 * connection mode survives activity recreation and that back from each role returns to the role
 * question. The other saves odd settings and checks that they come back sanitized and shape the
 * receiver's vibration.
 */
package com.valmevan.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoleAndSettingsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Before fun setUp() = forgetEarlierApplication()

    @Test fun roleScreenKeepsTheModeAndBackReturnsToIt() {
        assertTrue(app.texts().containsAll(listOf("Mentalista (recibe)", "Operador (envía)", "Ajustes", "Internet", "Bluetooth")))
        app.onNodeWithText("Internet").assertIsSelected()
        app.tap("Bluetooth")
        // Recreating destroys and rebuilds the activity, so Bluetooth still being selected shows
        // the mode is restored rather than held by the old activity.
        app.activityRule.scenario.recreate()
        app.onNodeWithText("Bluetooth").assertIsSelected()
        for (role in listOf("Mentalista (recibe)", "Operador (envía)", "Ajustes")) {
            app.tap(role)
            app.back()
            assertTrue(role, app.texts().contains("¿Qué hace este teléfono?"))
        }
    }

    @Test fun savedSettingsComeBackSanitizedAndDriveThePatterns() {
        app.tap("Ajustes")
        app.field("Nombre de A").performTextReplacement("   ")
        app.field("Nombre de B").performTextReplacement("Carta")
        app.field("B/C/D: pulso corto (ms)").performTextReplacement("9999")
        app.tap("Guardar")
        // The blank name of A reads back as BOTÓN A and 9999 ms reads back as 400, so the short
        // pulse is clamped.
        assertTrue(app.texts().containsAll(listOf("BOTÓN A", "Carta", "400", "Ajustes guardados")))
        app.back()
        app.tap("Ajustes")
        assertTrue(app.texts().containsAll(listOf("BOTÓN A", "Carta", "400")))
        app.back()
        app.tap("Mentalista (recibe)")
        app.tap("Carta")
        // The pattern is no delay, the clamped 400 ms pulse, the default 220 ms gap, then another
        // pulse; a repeat of -1 plays it once.
        assertArrayEquals(longArrayOf(0, 400, 220, 400), vibrator.pattern)
        assertEquals(-1, vibrator.repeat)
    }

    private fun App.field(label: String) = onNodeWithText(label).performScrollTo()
}
