/*
 * Robolectric tests for the Bluetooth mode. A shadow adapter records every listening server socket
 * in a queue, so a test can act as a remote phone by simulating a connection on one and then
 * writing and reading BluetoothWire frames on its streams. Frames written to the feeder reach the
 * mentalist's input, and its replies appear in the output sink. Each test starts with a bonded
 * phone and Bluetooth chosen on the start screen, then drives the UI, the permission result, or a
 * mentalist view model built directly.
 */
package com.valmevan.app

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.valmevan.app.core.SignalType
import com.valmevan.app.net.BluetoothFrame
import com.valmevan.app.net.BluetoothRepository
import com.valmevan.app.net.BluetoothWire
import com.valmevan.app.ui.MentalistViewModel
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice

/** The host's radio: Robolectric's adapter, which also hands the tests each listening socket. */
@Implements(BluetoothAdapter::class)
class Radio : ShadowBluetoothAdapter() {
    /**
     * Delegates to Robolectric's socket, then queues it. The queue lives in the companion so it
     * outlives each shadow instance, and it is cleared before every test.
     */
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { servers += it }

    companion object {
        val servers = LinkedBlockingQueue<BluetoothServerSocket>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Radio::class])
class BluetoothTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()
    /**
     * The system adapter, backed in these tests by the Radio shadow configured above.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    private lateinit var phone: BluetoothDevice

    @Before fun pairedPhoneInBluetoothMode() {
        // Must run before anything builds view models, so this test's Application supplies them.
        forgetEarlierApplication()
        // Drops sockets left by an earlier test, so connect only finds this test's listeners.
        Radio.servers.clear()
        phone = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(phone).setName("Mentalista")
        shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED)
        // The bonded set feeds the operator's phone list, which is where the row named
        // "Mentalista" comes from.
        shadowOf(adapter).setBondedDevices(setOf(phone))
        // Selects the Bluetooth connection mode on the start screen.
        app.tap("Bluetooth")
    }

    private fun enable() {
        // Granting up front lets the access gate show its content at once, without a dialog.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    /** A phone that connects to the listening mentalist; returns the mentalist's end. */
    private fun connect() = shadowOf(Radio.servers.poll(5, TimeUnit.SECONDS)!!.also { Radio.servers += it }).deviceConnected(phone)

    @Test fun accessAsksForThePermissionAndExplainsARefusal() {
        // The adapter is off here so the test can check the off message once the permission is
        // finally granted.
        shadowOf(adapter).setEnabled(false)
        app.tap("Mentalista (recibe)")
        assertTrue(app.texts().contains("Esperando el permiso de Bluetooth…"))
        // A denial switches the gate to the refusal text and the retry button.
        answer(PackageManager.PERMISSION_DENIED)
        app.waitForText("Sin el permiso de dispositivos cercanos")
        app.tap("Pedir permiso otra vez")
        // Grants in the shadow too, so code behind the gate sees the permission and not only the
        // callback result.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        answer(PackageManager.PERMISSION_GRANTED)
        app.tap("Crear sesión")
        // With the adapter off, both roles report that Bluetooth must be turned on.
        app.waitForText("Activa Bluetooth en los ajustes de Android")
        app.back()
        app.tap("Operador (envía)")
        app.waitForText("Activa Bluetooth en los ajustes de Android")
    }

    /** The system's permission dialog answers the request. */
    private fun answer(result: Int) {
        // Takes the intent the permission launcher started and checks that it asks for exactly
        // BLUETOOTH_CONNECT.
        val request = shadowOf(app.activity).nextStartedActivityForResult.intent
        val names = arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(names.toList(), request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        // Delivered on the UI thread as the activity result the launcher is waiting for.
        app.runOnUiThread { shadowOf(app.activity).receiveResult(request, Activity.RESULT_OK, answer) }
        app.waitForIdle()
    }

    @Test fun mentalistAcceptsTheRightCodePlaysCuesAndAcksThem() {
        enable()
        app.tap("Mentalista (recibe)")
        app.tap("Crear sesión")
        val code = app.sessionCode()
        val intruder = shadowOf(connect())
        // Always differs from the real code: if the session happened to be ABCDEF, ABCDEG is used
        // instead.
        BluetoothWire.write(intruder.inputStreamFeeder.bufferedWriter(), BluetoothFrame.Join("ABCDEF".takeIf { it != code } ?: "ABCDEG"))
        // A wrong code is answered with Rejected on that same connection.
        assertEquals(BluetoothFrame.Rejected, BluetoothWire.read(intruder.outputStreamSink.bufferedReader()))
        val operator = shadowOf(connect())
        val toMentalist = operator.inputStreamFeeder.bufferedWriter()
        val fromMentalist = operator.outputStreamSink.bufferedReader()
        BluetoothWire.write(toMentalist, BluetoothFrame.Join(code))
        assertTrue(BluetoothWire.read(fromMentalist) is BluetoothFrame.Ready)
        BluetoothWire.write(toMentalist, BluetoothFrame.Signal("s1", 1, SignalType.A, System.currentTimeMillis()))
        app.waitForText("Vibradas: 1")
        // Signal A is expected as a single pulse: no delay, then 350 ms.
        assertArrayEquals(longArrayOf(0, 350), vibrator.pattern)
        // The mentalist acknowledges the signal's id with status "played".
        assertEquals(BluetoothFrame.Ack("s1", "played"), BluetoothWire.read(fromMentalist))
        assertTrue(app.texts().contains("Conectado: sí"))
        // A line that is not a frame, after which the mentalist is expected to drop the link and
        // show the disconnect message.
        toMentalist.write("hola\n")
        toMentalist.flush()
        app.waitForText("Bluetooth desconectado. Vuelve a conectar desde el operador.")
    }

    @Test fun operatorPicksThePhoneJoinsAndSeesTheAck() {
        enable()
        // A mentalist created directly, outside the UI, acts as the receiving phone while the
        // screen acts as the operator.
        val mentalist = MentalistViewModel(ApplicationProvider.getApplicationContext())
        mentalist.startSession()
        app.waitFor { mentalist.ui.value.code != null }
        val code = mentalist.ui.value.code!!
        app.tap("Operador (envía)")
        app.onNodeWithText("Código de sesión").performTextReplacement(code)
        app.tap("Unirse")
        // Joining before a phone is selected is refused with a prompt to choose one.
        app.waitForText("Selecciona el teléfono emparejado del mentalista.")
        // Selects the bonded phone by its name.
        app.tap("Mentalista")
        app.onNodeWithText("Código de sesión").performTextReplacement(if (code == "ABCDEF") "ABCDEG" else "ABCDEF")
        // Each join attempt needs its own linked socket pair, so link runs before every tap on
        // Unirse.
        link()
        app.tap("Unirse")
        app.waitForText("Código de sesión incorrecto")
        app.onNodeWithText("Código de sesión").performTextReplacement(code)
        link()
        app.tap("Unirse")
        app.waitForText("Sesión $code")
        // The pad button for signal B, labelled with its configured name.
        app.tap("BOTÓN B")
        app.waitFor { mentalist.ui.value.played == 1 }
        // B is expected as two 150 ms pulses with 220 ms between them.
        assertArrayEquals(longArrayOf(0, 150, 220, 150), vibrator.pattern)
        app.waitForText("Orden de vibración ejecutada en el receptor")
    }

    /** Joins the streams of the operator's next socket and the mentalist's accepted one. */
    private fun link() {
        // Clears the device shadow's stored state before the operator's socket is created.
        ShadowBluetoothDevice.reset()
        val operator = shadowOf(phone.createRfcommSocketToServiceRecord(BluetoothRepository.SERVICE_UUID))
        val mentalist = shadowOf(connect())
        // The operator's writes go straight into the mentalist's input.
        operator.setOutputStream(mentalist.inputStreamFeeder)
        // The reverse direction is a copy loop on a daemon thread, so a blocked read cannot keep
        // the process alive. runCatching swallows errors when the streams close.
        thread(isDaemon = true) { runCatching { mentalist.outputStreamSink.copyTo(operator.inputStreamFeeder) } }
    }
}
