/*
 * Panel that lets the user start and stop periodic sending of a typed message. A single button
 * toggles the AUTO_WRITE flag. On start it locks the inputs, settles a period of at least 1 and
 * reports the trimmed message, the CRLF choice and the period to the host activity. On stop it
 * unlocks the inputs and reports a stop. The host must implement the listener interface, and
 * reports reach it only while the fragment is attached.
 */
package com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIExtras;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvitor.bluetoothterminal.R;

public class chatUIAutoWriteExtra extends Fragment {

    /**
     * Set to the host activity in onAttach and cleared in onDetach.
     */
    private OnAutoWriteFragmentInteractionListener mListener;

    /**
     * True while auto-writing runs; it survives view recreation because it lives on the fragment
     * instance, not on the views.
     */
    private boolean AUTO_WRITE = false;
    private LinearLayout startStopButton;
    private TextView startStopButtonText;
    private EditText period, message;
    private Switch switchCRLF;

    private Integer PERIOD = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat_ui_auto_write_extra, container, false);

        startStopButton = (LinearLayout) view.findViewById(R.id.chat_ui_extras_auto_write_start_stop_button);
        startStopButtonText = (TextView) view.findViewById(R.id.chat_ui_extras_auto_write_start_stop_button_text);
        period = (EditText) view.findViewById(R.id.chat_ui_extras_auto_write_period_text);
        message = (EditText) view.findViewById(R.id.chat_ui_extras_auto_write_message_text);
        switchCRLF = (Switch) view.findViewById(R.id.chat_ui_extras_auto_write_switch_CRLF);

        startStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stop branch: restores the start look and sends status false with a null message
                // and period 0.
                if (AUTO_WRITE) {
                    startStopButton.setBackground(getResources().getDrawable(R.drawable.box_turquoise_10dp));
                    startStopButtonText.setText("Start");
                    AUTO_WRITE = false;
                    message.setEnabled(true);
                    period.setEnabled(true);
                    switchCRLF.setEnabled(true);
                    sendChatUIActivity(AUTO_WRITE, null, false, 0);
                } else {
                    // Start is refused while the message box is empty or blank.
                    if (message.getText().toString().trim().length() > 0) {
                        message.setEnabled(false);
                        period.setEnabled(false);
                        switchCRLF.setEnabled(false);
                        // Reset before parsing, so the value is rebuilt from the field on every
                        // start.
                        PERIOD = 0;
                        startStopButton.setBackground(getResources().getDrawable(R.drawable.box_pomegranate_10dp));
                        startStopButtonText.setText("Stop");
                        AUTO_WRITE = true;
                        if (period.length() > 0) {
                            PERIOD = Integer.parseInt(period.getText().toString());
                            // Values below 1 are clamped: typing 0 or -5 gives a period of 1 and
                            // rewrites the field to 1.
                            if (PERIOD < 1) {
                                PERIOD = 1;
                                period.setText("1");
                            }
                        } else {
                            // An empty field is filled with 1 and then parsed back, giving a
                            // period of 1.
                            period.setText("1");
                            PERIOD = Integer.parseInt(period.getText().toString());
                        }
                        // The message is trimmed before sending, as in the length check above.
                        sendChatUIActivity(AUTO_WRITE, message.getText().toString().trim(), switchCRLF.isChecked(), PERIOD);
                    } else {
                        Toast.makeText(chatUIAutoWriteExtra.this.getContext(), "Please write a message text...", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreateView rebuilds the views in their layout state, so a running auto-write needs its
        // locked inputs and stop button reapplied here.
        if (AUTO_WRITE) {
            startStopButton.setBackground(getResources().getDrawable(R.drawable.box_pomegranate_10dp));
            startStopButtonText.setText("Stop");
            message.setEnabled(false);
            period.setEnabled(false);
            switchCRLF.setEnabled(false);
        }
    }

    /**
     * Drops the call when no host is attached.
     */
    public void sendChatUIActivity(boolean status, String message, boolean CRLF, int periode) {
        if (mListener != null) {
            mListener.onAutoWriteFragmentInteractionListener(status, message, CRLF, periode);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host activity does not implement the listener.
        if (context instanceof OnAutoWriteFragmentInteractionListener) {
            mListener = (OnAutoWriteFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAutoWriteFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }


    public interface OnAutoWriteFragmentInteractionListener {
        void onAutoWriteFragmentInteractionListener(boolean status, String message, boolean CRLF, int periode);
    }
}
