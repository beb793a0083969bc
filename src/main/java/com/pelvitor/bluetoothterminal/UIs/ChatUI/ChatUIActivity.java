/*
 * Runs a line-based chat with a bonded Bluetooth device. onCreate sets up the list and the two
 * extra panels, then chooseDevice shows a picker whose choice goes to connect, which opens the
 * socket on a worker thread and reads lines until the stream ends. That thread never touches the
 * views: postStatus and postReceivedMessage move to the main thread, where addMessage appends rows
 * and outputStream is set or cleared. The panels call the two listener methods, which send text,
 * run a repeating write on autoWriteHandler, or drive the SpeechRecognizer, whose results are
 * stored in shared preferences before the speech panel is rebuilt.
 */
package com.pelvitor.bluetoothterminal.UIs.ChatUI;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvitor.bluetoothterminal.R;
import com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIClasses.Message;
import com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIClasses.MessageAdapter;
import com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIExtras.chatUIAutoWriteExtra;
import com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIExtras.chatUISpeechRecognitionExtra;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Chat screen: talks to a paired Bluetooth device over RFCOMM and hosts the auto-write and
 * speech-recognition extras, which both send through send().
 */
public class ChatUIActivity extends FragmentActivity implements
        chatUIAutoWriteExtra.OnAutoWriteFragmentInteractionListener,
        chatUISpeechRecognitionExtra.OnSpeechRecognitionFragmentInteractionListener {

    /**
     * Service record UUID handed to createRfcommSocketToServiceRecord; the remote device must
     * offer a service under it for connect() to succeed.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Mode values of Message: MessageAdapter draws SENT_MESSAGE as the right bubble and
     * RECEIVED_MESSAGE as the left one.
     */
    private static final int SENT_MESSAGE = 0, RECEIVED_MESSAGE = 1, CONNECTION_STATUS = 6;

    /**
     * Backs messageAdapter; rows are only ever appended, by addMessage, which every caller reaches
     * on the main thread.
     */
    private final ArrayList<Message> messages = new ArrayList<>();

    /**
     * Row positions whose time is shown, shared by all messages.
     */
    private final ArrayList<Integer> timeVisibleItems = new ArrayList<>();
    private MessageAdapter messageAdapter;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it is
     * assigned before connect() so onDestroy can close a socket that is still connecting.
     */
    private volatile BluetoothSocket bluetoothSocket;
    /**
     * Set on the main thread while the link is up, null otherwise.
     */
    private OutputStream outputStream;

    /**
     * Runs the auto-write loop on the main thread, so send and addMessage need no locking;
     * removeCallbacksAndMessages(null) cancels the loop.
     */
    private final Handler autoWriteHandler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer speechRecognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_ui);

        messageAdapter = new MessageAdapter(this, R.layout.layout_listview_message_template, messages);
        ((ListView) findViewById(R.id.listViewChat)).setAdapter(messageAdapter);

        // After recreation the fragment manager restores both panels itself, so adding them again
        // would put a second copy in each container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.chatUIAutoWriteExtraContainer, new chatUIAutoWriteExtra())
                    .add(R.id.chatUISpeechRecognitionExtraContainer, new chatUISpeechRecognitionExtra())
                    .commit();
        }

        chooseDevice();
    }

    /**
     * Lists the bonded devices by name; the one picked is connected.
     */
    private void chooseDevice() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth; in either case the failed row is added
        // and no picker is shown.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            addMessage(null, CONNECTION_STATUS, "Connection failed");
            return;
        }
        // The array fixes an order, so the dialog index which picks the device whose name sits at
        // that index; with no bonded devices the dialog has no items.
        final BluetoothDevice[] devices = bluetoothAdapter.getBondedDevices().toArray(new BluetoothDevice[0]);
        String[] names = new String[devices.length];
        for (int i = 0; i < devices.length; i++) {
            names[i] = devices[i].getName();
        }
        new AlertDialog.Builder(this)
                .setTitle("Paired devices")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        connect(devices[which]);
                    }
                })
                .show();
    }

    /**
     * Connects off the main thread, then turns each line received into a received message until
     * the link drops.
     */
    private void connect(final BluetoothDevice device) {
        // connect() and each readLine block, so both run here and not on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                OutputStream deviceOutputStream;
                BufferedReader reader;
                try {
                    bluetoothSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    bluetoothSocket.connect();
                    deviceOutputStream = bluetoothSocket.getOutputStream();
                    reader = new BufferedReader(new InputStreamReader(bluetoothSocket.getInputStream()));
                } catch (IOException e) {
                    postStatus(null, "Connection failed");
                    return;
                }
                // The stream reaches outputStream only through postStatus, so send cannot write
                // before the Connected row has been added.
                postStatus(deviceOutputStream, "Connected to " + device.getName());
                try {
                    String line;
                    // readLine strips CR, LF or CR LF, so hello CR LF world LF gives the two rows
                    // hello and world; null means the stream ended.
                    while ((line = reader.readLine()) != null) {
                        postReceivedMessage(line);
                    }
                } catch (IOException ignored) {
                    // The link dropped or was closed.
                }
                // Reached on end of stream and on a read error alike; clearing outputStream here
                // makes later sends show the toast.
                postStatus(null, "Disconnected");
            }
        }).start();
    }

    /**
     * On the main thread: the link's output stream (null when it is down) and its status row.
     */
    private void postStatus(final OutputStream link, final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                outputStream = link;
                addMessage(null, CONNECTION_STATUS, status);
            }
        });
    }

    private void postReceivedMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addMessage(message, RECEIVED_MESSAGE, null);
            }
        });
    }

    /**
     * Adds a row. Its position shows its time, and the row before it stops showing its time when
     * both are of the same mode with the same time text, so a run shows its time once.
     */
    private void addMessage(String message, int mode, String connectionString) {
        // Minute resolution: messages at 14:05:10 and 14:05:50 get the same text and join one run,
        // while 14:06:01 starts a new one.
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        int position = messages.size();
        if (position > 0) {
            Message previous = messages.get(position - 1);
            // Example: status, received, sent, sent, sent within one minute. The first sent row
            // leaves the received row's time alone because the modes differ; the second removes
            // position 2 and the third removes 3, so positions 0, 1 and 4 keep a time.
            if (previous.getMode() == mode && time.equals(previous.getTime())) {
                timeVisibleItems.remove(Integer.valueOf(position - 1));
            }
        }
        // Added after the removal, so the newest row always shows its time; positions match list
        // indexes because rows are never removed.
        timeVisibleItems.add(position);
        int image = mode == SENT_MESSAGE ? R.drawable.avatar_sent : R.drawable.avatar_received;
        messages.add(new Message(message, image, mode, time, timeVisibleItems, connectionString));
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Writes the text, with "\r\n" when CRLF is on, and shows it as a sent message.
     */
    private void send(String message, boolean CRLF) {
        if (outputStream != null) {
            try {
                // getBytes uses the platform default charset; only the bytes get the CR LF pair,
                // the row shows the bare text.
                outputStream.write((CRLF ? message + "\r\n" : message).getBytes());
                // The row is added only once the write has returned, so a failed write leaves no
                // sent row.
                addMessage(message, SENT_MESSAGE, null);
                return;
            } catch (IOException ignored) {
                // The link dropped: the reading thread reports it.
            }
        }
        Toast.makeText(this, "No device connected!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAutoWriteFragmentInteractionListener(boolean status, final String message, final boolean CRLF, final int periode) {
        // Cancels any running loop first, so a start replaces the old loop rather than adding a
        // second one, and a stop (status false) ends here.
        autoWriteHandler.removeCallbacksAndMessages(null);
        if (status) {
            // The first send happens at once and each run posts itself again; with periode 2 the
            // text goes out at 0, 2, 4 seconds until the next call or onDestroy clears the
            // handler.
            new Runnable() {
                @Override
                public void run() {
                    send(message, CRLF);
                    autoWriteHandler.postDelayed(this, periode * 1000L);
                }
            }.run();
        }
    }

    @Override
    public void onSpeechRecognitionFragmentInteractionListener(int command, String message, boolean CRLF, boolean mode) {
        if (command == chatUISpeechRecognitionExtra.COMMAND_START_LISTEN) {
            // Created on the first start and reused afterwards until onDestroy destroys it.
            if (speechRecognizer == null) {
                speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
                speechRecognizer.setRecognitionListener(recognitionListener);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            speechRecognizer.startListening(intent);
        } else if (command == chatUISpeechRecognitionExtra.COMMAND_STOP_LISTEN) {
            if (speechRecognizer != null) {
                speechRecognizer.stopListening();
            }
        } else if (command == chatUISpeechRecognitionExtra.COMMAND_SEND_MESSAGE) {
            send(message, CRLF);
        }
    }

    /**
     * A fresh speech panel reads the stored text, and sends it itself when auto-send is on.
     */
    private void replaceSpeechRecognitionExtra() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.chatUISpeechRecognitionExtraContainer, new chatUISpeechRecognitionExtra())
                .commit();
    }

    private final RecognitionListener recognitionListener = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            // The first entry is taken as the text; with no matches the stored text stays as it
            // was.
            ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            if (matches != null && !matches.isEmpty()) {
                // commit writes synchronously, so the value is stored before the replacement panel
                // reads it.
                PreferenceManager.getDefaultSharedPreferences(ChatUIActivity.this).edit()
                        .putString("RECOGNITION_TEXT", matches.get(0)).commit();
            }
            replaceSpeechRecognitionExtra();
        }

        @Override
        public void onError(int error) {
            // Errors rebuild the panel the same way as results do, but leave the stored text
            // unchanged.
            replaceSpeechRecognitionExtra();
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    /**
     * Leaving the screen stops the auto-write, the recognizer and the link.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        autoWriteHandler.removeCallbacksAndMessages(null);
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        if (bluetoothSocket != null) {
            try {
                // Closing makes the worker's blocked connect() or readLine throw, so that thread
                // posts its final status and ends.
                bluetoothSocket.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
