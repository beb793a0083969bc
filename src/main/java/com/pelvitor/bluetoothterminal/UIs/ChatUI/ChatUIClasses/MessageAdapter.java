/*
 * Binds Message objects to rows of a chat ListView, all built from one template layout that holds
 * a left bubble, a right bubble and a connection status line. For each row, getView recycles or
 * inflates the template and looks up its views. For modes 0, 1 and 6 it then shows one of the
 * three sections and fills its text, image and time. Whether the time label shows depends on
 * whether the row's own position appears in the message's visibility list.
 */
package com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIClasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvitor.bluetoothterminal.R;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {

    /**
     * Mode codes compared against Message.getMode(); getView branches only on LEFT_MESSAGE,
     * RIGHT_MESSAGE and CONNECTION_STATUS.
     */
    private static int LEFT_MESSAGE = 0, RIGHT_MESSAGE = 1, BLUETOOTH_CONNECTED = 2, BLUETOOTH_DISCONNECTED = 3, BLUETOOTH_CONNECTION_FAILED = 4;
    private static int SPACE = 5, CONNECTION_STATUS = 6;

    /**
     * These are reassigned on every getView call, so they refer only to the views of the row bound
     * most recently.
     */
    LinearLayout linearLayoutLeftMessage, linearLayoutRightMessage, linearLayoutConnectionStatus;
    TextView textViewLeftTime, textViewRightTime, textViewConnectionStatus;

    public MessageAdapter(Context context, int resource, List<Message> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A recycled row is reused as it is; only a null convertView inflates a new template, and
        // that template is inflated without a parent.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.layout_listview_message_template, null);
        }

        //Get the current item from ListView
        Message p = getItem(position);

        // check if or not comming data is null
        if (p != null) {
            // binding view items with layout file

            ImageView imageViewLeft = (ImageView) v.findViewById(R.id.imageViewLeft);
            ImageView imageViewRight = (ImageView) v.findViewById(R.id.imageViewRight);

            TextView textViewLeft = (TextView) v.findViewById(R.id.textViewLeft);
            TextView textViewRight = (TextView) v.findViewById(R.id.textViewRight);

            linearLayoutLeftMessage = (LinearLayout) v.findViewById(R.id.linearLayoutLeftMessage);
            linearLayoutRightMessage = (LinearLayout) v.findViewById(R.id.linearLayoutRightMessage);
            linearLayoutConnectionStatus = (LinearLayout) v.findViewById(R.id.linearLayoutConnectionStatus);
            textViewLeftTime = (TextView) v.findViewById(R.id.textViewLeftTime);
            textViewRightTime = (TextView) v.findViewById(R.id.textViewRightTime);
            textViewConnectionStatus = (TextView) v.findViewById(R.id.textViewConnectionStatus);

            // Both time labels get the text, and the mode branch below decides which one is
            // visible.
            textViewLeftTime.setText(p.getTime());
            textViewRightTime.setText(p.getTime());

            // Status rows hide both bubbles; a null connection string keeps whatever text the
            // recycled row already had.
            if (p.getMode() == CONNECTION_STATUS) {
                linearLayoutLeftMessage.setVisibility(View.GONE);
                linearLayoutRightMessage.setVisibility(View.GONE);
                linearLayoutConnectionStatus.setVisibility(View.VISIBLE);
                if (p.getConnectionString() != null) {
                    textViewConnectionStatus.setText(p.getConnectionString());
                }
            } else if (p.getMode() == LEFT_MESSAGE) {
                linearLayoutLeftMessage.setVisibility(View.GONE);
                linearLayoutRightMessage.setVisibility(View.VISIBLE);
                linearLayoutConnectionStatus.setVisibility(View.GONE);
                textViewRight.setText(p.getMessage());
                imageViewRight.setImageResource(p.getImageResourceID());
                // Example: with a visibility list of [0, 3], the time shows on rows 0 and 3 and is
                // hidden on row 1.
                if (p.getTimeVisibility().contains(position)) {
                    textViewRightTime.setVisibility(View.VISIBLE);
                } else {
                    textViewRightTime.setVisibility(View.GONE);
                }
            } else if (p.getMode() == RIGHT_MESSAGE) {
                linearLayoutLeftMessage.setVisibility(View.VISIBLE);
                linearLayoutRightMessage.setVisibility(View.GONE);
                linearLayoutConnectionStatus.setVisibility(View.GONE);
                textViewLeft.setText(p.getMessage());
                imageViewLeft.setImageResource(p.getImageResourceID());
                if (p.getTimeVisibility().contains(position)) {
                    textViewLeftTime.setVisibility(View.VISIBLE);
                } else {
                    textViewLeftTime.setVisibility(View.GONE);
                }
            }

        }

        return v;
    }


}
