/*
 * Speech recognition panel that turns taps into commands for the host activity: start listening,
 * stop listening, or send the recognised text. A microphone button and an animation button swap
 * visibility to show the listening state. On Android 6.0 and later, listening starts only once
 * record-audio permission is granted, either directly or through the permission request callback.
 * The CRLF and auto-send options live in default shared preferences; a settings dialog edits them
 * and each command reads them fresh. The recognised text is read from preferences when the view is
 * built, and with auto-send on, a stored non-empty text is sent right away.
 */
package com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIExtras;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitor.bluetoothterminal.R;

public class chatUISpeechRecognitionExtra extends Fragment implements View.OnClickListener {

    /**
     * Command codes passed as the first argument of the listener callback.
     */
    public static final int COMMAND_STOP_LISTEN = 0;
    public static final int COMMAND_START_LISTEN = 1;
    public static final int COMMAND_SEND_MESSAGE = 2;

    /**
     * Copy of the auto-send preference taken when the view is created; saving the settings dialog
     * does not update it.
     */
    private boolean AUTO_START_MODE = false;
    private OnSpeechRecognitionFragmentInteractionListener mListener;
    private SharedPreferences sharedPreferences;
    private LinearLayout chat_ui_extras_speech_recognition_settings;
    private LinearLayout chat_ui_extras_speech_recognition_microphone;
    private LinearLayout chat_ui_extras_speech_recognition_anim;
    private LinearLayout chat_ui_extras_speech_recognition_send;
    private TextView chat_ui_extras_speech_recognition_text;
    /**
     * Text stored under the RECOGNITION_TEXT preference, or null when none has been saved.
     */
    private String speechRecognitionText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat_ui_extra_speech_recognition, container, false);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        AUTO_START_MODE = sharedPreferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false);
        speechRecognitionText = sharedPreferences.getString("RECOGNITION_TEXT", null);

        chat_ui_extras_speech_recognition_settings = (LinearLayout) view.findViewById(R.id.chat_ui_extras_speech_recognition_settings);
        chat_ui_extras_speech_recognition_microphone = (LinearLayout) view.findViewById(R.id.chat_ui_extras_speech_recognition_microphone);
        chat_ui_extras_speech_recognition_anim = (LinearLayout) view.findViewById(R.id.chat_ui_extras_speech_recognition_anim);
        chat_ui_extras_speech_recognition_send = (LinearLayout) view.findViewById(R.id.chat_ui_extras_speech_recognition_send);
        chat_ui_extras_speech_recognition_text = (TextView) view.findViewById(R.id.chat_ui_extras_speech_recognition_text);

        // One click handler serves all four buttons and tells them apart by view id in onClick.
        chat_ui_extras_speech_recognition_settings.setOnClickListener(this);
        chat_ui_extras_speech_recognition_microphone.setOnClickListener(this);
        chat_ui_extras_speech_recognition_anim.setOnClickListener(this);
        chat_ui_extras_speech_recognition_send.setOnClickListener(this);
        // Setting a null text leaves the field empty, so the length check below fails and the
        // placeholder is shown as a hint instead.
        chat_ui_extras_speech_recognition_text.setText(speechRecognitionText);

        // With auto-send on, a non-empty stored text is sent at once, trimmed, together with the
        // current CRLF setting and mode flag.
        if (AUTO_START_MODE && chat_ui_extras_speech_recognition_text.getText().toString().length() > 0) {
            sendChatUIActivity(COMMAND_SEND_MESSAGE, chat_ui_extras_speech_recognition_text.getText().toString().trim(), sharedPreferences.getBoolean("SPEECH_RECOGNITION_CRLF", true), sharedPreferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false));
        } else {
            // Otherwise a saved text is shown, and when none exists the placeholder appears as a
            // hint.
            if (speechRecognitionText != null) {
                chat_ui_extras_speech_recognition_text.setText(speechRecognitionText);
            } else {
                chat_ui_extras_speech_recognition_text.setHint("pelvitor");
            }
        }

        return view;
    }

    /**
     * Forwards a command to the host activity and does nothing once onDetach has cleared the
     * listener.
     */
    public void sendChatUIActivity(int command, String message, boolean CRLF, boolean mode) {
        if (mListener != null) {
            mListener.onSpeechRecognitionFragmentInteractionListener(command, message, CRLF, mode);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws.
        if (context instanceof OnSpeechRecognitionFragmentInteractionListener) {
            mListener = (OnSpeechRecognitionFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSpeechRecognitionFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnSpeechRecognitionFragmentInteractionListener {
        void onSpeechRecognitionFragmentInteractionListener(int command, String message, boolean CRLF, boolean mode);
    }

    @Override
    public void onClick(View v) {

        // Every branch that reaches the host reads CRLF (default true) and auto-send (default
        // false) from preferences at click time.
        switch (v.getId()) {
            case R.id.chat_ui_extras_speech_recognition_settings:
                showSpeechRecognitionSettingsDialog();
                break;

            case R.id.chat_ui_extras_speech_recognition_microphone:
                // Runtime permission checks exist only from API 23; on older versions record-audio
                // is granted at install, so listening starts directly.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permisionCheck = ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO);
                    if (permisionCheck == PackageManager.PERMISSION_GRANTED) {
                        // Hiding the microphone and showing the animation marks the listening
                        // state, and tapping the animation reverses it.
                        chat_ui_extras_speech_recognition_microphone.setVisibility(View.GONE);
                        chat_ui_extras_speech_recognition_anim.setVisibility(View.VISIBLE);
                        sendChatUIActivity(COMMAND_START_LISTEN, null, sharedPreferences.getBoolean("SPEECH_RECOGNITION_CRLF", true), sharedPreferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false));
                    } else {
                        // Asks for permission and shows a hint; if the user grants it, listening
                        // then starts from onRequestPermissionsResult.
                        checkMicrophonePermissions();
                        Toast.makeText(getContext(), "Please check your microphone permissions!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    chat_ui_extras_speech_recognition_microphone.setVisibility(View.GONE);
                    chat_ui_extras_speech_recognition_anim.setVisibility(View.VISIBLE);
                    sendChatUIActivity(COMMAND_START_LISTEN, null, sharedPreferences.getBoolean("SPEECH_RECOGNITION_CRLF", true), sharedPreferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false));
                }
                break;

            // Tapping the animation stops listening and restores the microphone button.
            case R.id.chat_ui_extras_speech_recognition_anim:
                chat_ui_extras_speech_recognition_microphone.setVisibility(View.VISIBLE);
                chat_ui_extras_speech_recognition_anim.setVisibility(View.GONE);
                sendChatUIActivity(COMMAND_STOP_LISTEN, null, sharedPreferences.getBoolean("SPEECH_RECOGNITION_CRLF", true), sharedPreferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false));
                break;

            case R.id.chat_ui_extras_speech_recognition_send:
                // Send fires only when the text field is non-empty, and the message goes out
                // trimmed.
                if (chat_ui_extras_speech_recognition_text.getText().toString().length() > 0) {
                    sendChatUIActivity(COMMAND_SEND_MESSAGE, chat_ui_extras_speech_recognition_text.getText().toString().trim(), sharedPreferences.getBoolean("SPEECH_RECOGNITION_CRLF", true), sharedPreferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false));
                }
                break;
        }
    }

    /**
     * Request code 10 ties this request to the check in onRequestPermissionsResult; record-audio
     * and internet are requested together.
     */
    private void checkMicrophonePermissions() {
        int permisionCheck = ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.RECORD_AUDIO);
        if (permisionCheck != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.INTERNET}, 10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults[0] matches the first requested permission, record-audio. A grant starts
        // listening just as a microphone tap does, and an empty result array, as on a cancelled
        // request, does nothing.
        if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            chat_ui_extras_speech_recognition_microphone.setVisibility(View.GONE);
            chat_ui_extras_speech_recognition_anim.setVisibility(View.VISIBLE);
            sendChatUIActivity(COMMAND_START_LISTEN, null, sharedPreferences.getBoolean("SPEECH_RECOGNITION_CRLF", true), sharedPreferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false));
        } else if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(getContext(), "Please check your microphone permissions!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a dialog whose switches start from the stored preferences, using the same defaults as
     * elsewhere. Save writes both switches with a synchronous commit before closing, and Cancel
     * closes without writing. Later commands pick up the saved values because they read
     * preferences each time.
     */
    private void showSpeechRecognitionSettingsDialog() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_chat_ui_extras_speech_recognition_settings);
        dialog.show();

        final Switch switchCRLF = (Switch) dialog.findViewById(R.id.switchCRLF);
        final Switch switchAutoSend = (Switch) dialog.findViewById(R.id.switchAutoSend);

        switchCRLF.setChecked(sharedPreferences.getBoolean("SPEECH_RECOGNITION_CRLF", true));
        switchAutoSend.setChecked(sharedPreferences.getBoolean("SPEECH_RECOGNITION_AUTO_SEND", false));

        TextView settingsDialogCancelButton = (TextView) dialog.findViewById(R.id.settingsDialogCancelButton);
        settingsDialogCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView settingsDialogSaveButton = (TextView) dialog.findViewById(R.id.settingsDialogSaveButton);
        settingsDialogSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("SPEECH_RECOGNITION_CRLF", switchCRLF.isChecked());
                editor.putBoolean("SPEECH_RECOGNITION_AUTO_SEND", switchAutoSend.isChecked());
                editor.commit();

                dialog.dismiss();
            }
        });

    }
}
