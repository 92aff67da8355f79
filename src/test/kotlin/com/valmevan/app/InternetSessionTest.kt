/*
 * Robolectric tests for the internet mode, run against Firebase Realtime Database. One test plays
 * the operator through SessionRepository directly, and another runs the mentalist as a bare view
 * model while the screen is the operator. Both check vibrator patterns, acks reported back, and
 * that leaving deletes the session or marks the operator offline. Two more cover the test buttons
 * and the stage window settings.
 */
package com.valmevan.app

import android.view.WindowManager
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.database.FirebaseDatabase
import com.valmevan.app.core.PatternEngine
import com.valmevan.app.core.Role
import com.valmevan.app.core.SignalType
import com.valmevan.app.net.SessionRepository
import com.valmevan.app.ui.MentalistViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InternetSessionTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Runs before each test so view models are built on this test's Application.
     */
    @Before fun setUp() = forgetEarlierApplication()

    @Test fun mentalistSessionPlaysAndAcksCuesAndIsRemovedOnLeaving() = runBlocking {
        app.tap("Mentalista (recibe)")
        app.tap("Crear sesión")
        val code = app.sessionCode()
        val operator = SessionRepository()
        // The operator follows the same order as the app: sign in, join with the code, mark
        // online, then send a signal under a new id.
        val uid = operator.ensureSignedIn()
        operator.join(code, uid)
        operator.markOnline(code, Role.OPERATOR)
        val id = operator.newSignalId(code)
        operator.sendSignal(code, id, 1, SignalType.B, System.currentTimeMillis(), uid)
        app.waitForText("Vibradas: 1")
        assertArrayEquals(longArrayOf(0, 150, 220, 150), vibrator.pattern)
        // Suspends until the ack for this signal id arrives, then checks that it was played.
        assertEquals("played", operator.observeAcks(code).first { it.id == id }.status)
        assertTrue(app.texts().containsAll(listOf("Conectado: sí", "Operador vinculado: sí", "Operador en línea: sí",
            "La intensidad no se puede regular aquí; se usa vibración simple.")))
        app.back()
        // Back must delete the whole session node.
        assertFalse(FirebaseDatabase.getInstance().getReference("sessions/$code").get().await().exists())
    }

    @Test fun testButtonsVibrateEachCue() {
        app.tap("Mentalista (recibe)")
        app.tap("BOTÓN D")
        // D is expected as four 150 ms pulses with 220 ms gaps. Tapping A afterwards replaces the
        // recorded pattern with one 350 ms pulse.
        assertArrayEquals(longArrayOf(0, 150, 220, 150, 220, 150, 220, 150), vibrator.pattern)
        app.tap("BOTÓN A")
        assertArrayEquals(longArrayOf(0, 350), vibrator.pattern)
    }

    @Test fun stageModeDimsTheWindowUntilAFingerIsHeld() {
        app.tap("Mentalista (recibe)")
        app.tap("Modo escena")
        val window = app.activity.window
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // 0.01 matches a stored stage brightness of 1 divided by 100.
        assertEquals(0.01f, window.attributes.screenBrightness)
        val stage = app.onNodeWithText("Mantén el dedo para salir")
        // A short tap must not leave stage mode.
        stage.performTouchInput { click() }
        app.waitForIdle()
        assertTrue(app.texts().contains("Mantén el dedo para salir"))
        stage.performTouchInput { down(center) }
        // Holds past the 1.5 s exit threshold on the compose test clock, after which the regular
        // screen returns.
        app.mainClock.advanceTimeBy(1_600)
        app.waitForText("Modo escena")
        // The keep-screen-on flag and the brightness override are both restored on exit.
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
    }

    @Test fun operatorJoinsByCodeAndSeesTheReceiversAck() {
        val mentalist = MentalistViewModel(ApplicationProvider.getApplicationContext())
        mentalist.startSession()
        val code = mentalist.ui.value.code!!
        app.tap("Operador (envía)")
        // A code with no session behind it is answered with Acceso denegado.
        app.onNodeWithText("Código de sesión").performTextReplacement("ZZZZZZ")
        app.tap("Unirse")
        app.waitForText("Acceso denegado")
        // Lowercase input still joins the uppercase session.
        app.onNodeWithText("Código de sesión").performTextReplacement(code.lowercase())
        app.tap("Unirse")
        app.waitForText("Sesión $code")
        app.tap("BOTÓN C")
        app.waitForText("Orden de vibración ejecutada en el receptor")
        // Round-trip latency is shown in whole milliseconds.
        assertTrue(app.texts().any { it.matches(Regex("Ida y vuelta: \\d+ ms")) })
        app.wait(2_000)
        app.tap("Probar conexión")
        app.waitForText("Enviadas: 2")
        app.waitFor { mentalist.ui.value.played == 2 }
        // The connection test plays as a single pulse of PatternEngine.TEST_PULSE_MS and counts as
        // the second sent and played signal.
        assertArrayEquals(longArrayOf(0, PatternEngine.TEST_PULSE_MS), vibrator.pattern)
        app.back()
        // After Back, the operator's online flag reads false.
        assertEquals(false, runBlocking { FirebaseDatabase.getInstance().getReference("sessions/$code/presence/operator/online").get().await().value })
    }
}
