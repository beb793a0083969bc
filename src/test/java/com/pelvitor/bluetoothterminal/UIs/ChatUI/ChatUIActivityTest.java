/*
 * Tests the chat screen end to end under Robolectric, with shadows for the Bluetooth adapter,
 * device and socket and for the speech recognizer. setUp bonds one device and holds the socket the
 * activity will get. Helpers open the activity, pick that device, poll the list for rows posted by
 * the reading thread, and drain the bytes written to the socket. Tests that need stored speech
 * text or switches seed shared preferences before opening.
 */
package com.pelvitor.bluetoothterminal.UIs.ChatUI;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvitor.bluetoothterminal.R;
import com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIClasses.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen with Robolectric's Bluetooth and speech shadows standing in for the device and
 * the speech service.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatUIActivityTest {

    /**
     * The same socket object the activity gets, so the test can feed its input and read its
     * output.
     */
    private BluetoothSocket socket;
    private ActivityController<ChatUIActivity> controller;
    private ChatUIActivity activity;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws IOException {
        // An enabled adapter with one bonded device named HC-05, so the picker has exactly one
        // item, at index 0.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetoothAdapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("HC-05");
        shadowOf(bluetoothAdapter).setBondedDevices(Collections.singleton(device));
        // The shadow hands every caller the same socket.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The application's default preferences, the same file the activity and panels read, so
        // values written before open() are seen on creation.
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private void open() {
        // setup() runs create, start and resume, so chooseDevice has already shown the picker, or
        // added the failed row, when it returns.
        controller = Robolectric.buildActivity(ChatUIActivity.class).setup();
        activity = controller.get();
    }

    private void openConnected() throws InterruptedException {
        open();
        // Picking item 0 starts the connect thread; the Connected row is posted asynchronously,
        // hence the wait.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForRows(1);
        assertEquals("Connected to HC-05", row(0).getConnectionString());
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listViewChat);
    }

    private Message row(int position) {
        return (Message) list().getAdapter().getItem(position);
    }

    /**
     * Lets the connecting and reading thread post its rows to the main looper.
     */
    private void waitForRows(int count) throws InterruptedException {
        // Polls for up to 500 rounds of 10 ms, idling the main looper each round so the worker's
        // runOnUiThread posts run; the assert fails on too few or too many rows.
        for (int i = 0; i < 500 && list().getCount() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, list().getCount());
    }

    /**
     * Reading drains the sink, so each call returns only the bytes written since the previous
     * call, which is why repeated pings each read back once.
     */
    private String written() throws IOException {
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receivedLinesShowInOrderUntilTheLinkDrops() throws Exception {
        // Stored text gives the speech panel's send button something to send after the link is
        // gone.
        preferences.edit().putString("RECOGNITION_TEXT", "out").commit();
        openConnected();

        // Two lines with different endings; readLine turns both into plain rows 1 and 2.
        shadowOf(socket).getInputStreamFeeder().write("hello\r\nworld\n".getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        waitForRows(3);
        assertEquals("hello", row(1).getMessage());
        assertEquals("world", row(2).getMessage());
        assertEquals(1, row(2).getMode());

        // Closing the feeder ends the socket's input, so the reading loop exits and posts
        // Disconnected.
        shadowOf(socket).getInputStreamFeeder().close();
        waitForRows(4);
        assertEquals("Disconnected", row(3).getConnectionString());

        // outputStream was cleared along with the Disconnected row, so send shows the toast and
        // adds no row.
        click(R.id.chat_ui_extras_speech_recognition_send);
        assertEquals("No device connected!", ShadowToast.getTextOfLatestToast());
        assertEquals(4, list().getCount());
    }

    @Test
    public void sendWithNoRecognisedTextSendsNothing() throws Exception {
        openConnected();
        // No RECOGNITION_TEXT is stored, and the test expects no bytes and no row after the
        // Connected one.
        click(R.id.chat_ui_extras_speech_recognition_send);
        assertEquals("", written());
        assertEquals(1, list().getCount());
    }

    @Test
    public void noBluetoothOrAFailedConnectGivesTheFailedRow() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        open();
        assertEquals("Connection failed", row(0).getConnectionString());
        controller.destroy();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The activity gets this same socket, now closed, so its connect takes the IOException
        // path and posts Connection failed.
        socket.close();
        open();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForRows(1);
        assertEquals("Connection failed", row(0).getConnectionString());
    }

    @Test
    public void aRunOfMessagesShowsItsTimeOnceOnItsLastRow() throws Exception {
        // CRLF off, so the three sends read back as outoutout with no line endings.
        preferences.edit().putString("RECOGNITION_TEXT", "out").putBoolean("SPEECH_RECOGNITION_CRLF", false).commit();
        openConnected();
        shadowOf(socket).getInputStreamFeeder().write("in\n".getBytes());
        shadowOf(socket).getInputStreamFeeder().flush();
        // Rows so far are 0 status and 1 received; the three clicks add sent rows 2, 3 and 4.
        waitForRows(2);
        click(R.id.chat_ui_extras_speech_recognition_send);
        click(R.id.chat_ui_extras_speech_recognition_send);
        click(R.id.chat_ui_extras_speech_recognition_send);

        assertEquals("outoutout", written());
        boolean[] timeShown = new boolean[5];
        // Row 0 is skipped and its slot stays false; sent rows draw their time in the right view,
        // the others in the left.
        for (int i = 1; i < 5; i++) {
            View view = list().getAdapter().getView(i, null, list());
            int timeView = row(i).getMode() == 0 ? R.id.textViewRightTime : R.id.textViewLeftTime;
            timeShown[i] = view.findViewById(timeView).getVisibility() == View.VISIBLE;
        }
        // Within one minute addMessage keeps row 1's time because the next row is sent, removes
        // the times of rows 2 and 3 as each following sent row arrives, and keeps row 4's.
        assertTrue(Arrays.equals(new boolean[]{false, true, false, false, true}, timeShown));
    }

    @Test
    public void autoWriteRepeatsTheMessageUntilStop() throws Exception {
        openConnected();
        ((EditText) activity.findViewById(R.id.chat_ui_extras_auto_write_message_text)).setText("ping");
        ((EditText) activity.findViewById(R.id.chat_ui_extras_auto_write_period_text)).setText("2");
        ((Switch) activity.findViewById(R.id.chat_ui_extras_auto_write_switch_CRLF)).setChecked(true);

        // Starting sends ping with CR LF at once, and each two-second idle fires one repost, so
        // each read returns exactly one ping.
        click(R.id.chat_ui_extras_auto_write_start_stop_button);
        assertEquals("ping\r\n", written());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("ping\r\n", written());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("ping\r\n", written());
        assertEquals("ping", row(3).getMessage());
        assertEquals(0, row(3).getMode());

        click(R.id.chat_ui_extras_auto_write_start_stop_button);
        // The second click stops the loop, so ten seconds of idling write nothing.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("", written());
    }

    @Test
    public void autoWriteRefusesAnEmptyMessageAndRaisesAZeroPeriod() throws Exception {
        openConnected();
        // With the message field empty the panel shows a toast and the loop does not start.
        click(R.id.chat_ui_extras_auto_write_start_stop_button);
        assertEquals("Please write a message text...", ShadowToast.getTextOfLatestToast());
        assertEquals("", written());

        ((EditText) activity.findViewById(R.id.chat_ui_extras_auto_write_message_text)).setText("ping");
        EditText period = (EditText) activity.findViewById(R.id.chat_ui_extras_auto_write_period_text);
        period.setText("0");
        click(R.id.chat_ui_extras_auto_write_start_stop_button);
        // The panel raises a period of 0 to 1 and shows it, so one second of idling gives the
        // immediate ping plus one repost.
        assertEquals("1", period.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("pingping", written());

        // Destroying clears autoWriteHandler, so five more seconds write nothing; controller is
        // cleared so tearDown does not destroy it again.
        controller.destroy();
        controller = null;
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("", written());
    }

    @Test
    public void speechSettingsSaveStoresBothSwitchesAndCancelStoresNothing() {
        open();
        click(R.id.chat_ui_extras_speech_recognition_settings);
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.switchCRLF)).setChecked(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsDialogCancelButton).performClick();
        assertFalse(preferences.contains("SPEECH_RECOGNITION_CRLF"));

        click(R.id.chat_ui_extras_speech_recognition_settings);
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.switchCRLF)).setChecked(false);
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.switchAutoSend)).setChecked(true);
        ShadowDialog.getLatestDialog().findViewById(R.id.settingsDialogSaveButton).performClick();
        // The defaults are true for CRLF and false for auto-send, so both asserts pass only if
        // Save wrote the switch states.
        assertFalse(preferences.getBoolean("SPEECH_RECOGNITION_CRLF", true));
        assertTrue(preferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false));
    }

    @Test
    public void theMicrophoneAsksForThePermissionThenListens() {
        open();
        // Without RECORD_AUDIO the panel shows a toast and requests the permission, and no
        // recognizer is created.
        click(R.id.chat_ui_extras_speech_recognition_microphone);
        assertEquals("Please check your microphone permissions!", ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once the permission is granted, the click reaches the activity's start command, which
        // creates the recognizer and starts listening.
        click(R.id.chat_ui_extras_speech_recognition_microphone);
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(recognizer).getLastRecognizerIntent().getAction());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_ui_extras_speech_recognition_anim).getVisibility());

        // onResults stores the text and replaces the panel; the idle commits the replacement, and
        // the new panel shows the stored text and the microphone again.
        shadowOf(recognizer).triggerOnResults(results("hello there"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello there", ((TextView) activity.findViewById(R.id.chat_ui_extras_speech_recognition_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_ui_extras_speech_recognition_microphone).getVisibility());

        controller.destroy();
        controller = null;
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void withAutoSendAResultIsWrittenOnceWithCRLF() throws Exception {
        // Auto-send is on and no CRLF key is stored; the expected bytes show that CRLF defaults to
        // on.
        preferences.edit().putBoolean("SPEECH_RECOGNITION_AUTO_SEND", true).commit();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openConnected();

        click(R.id.chat_ui_extras_speech_recognition_microphone);
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("lights on"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("lights on\r\n", written());
        assertEquals("lights on", row(1).getMessage());
        assertEquals(2, list().getCount());
    }

    /**
     * Builds the bundle the recognizer hands to onResults, with one match under
     * RESULTS_RECOGNITION.
     */
    private static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return bundle;
    }
}
