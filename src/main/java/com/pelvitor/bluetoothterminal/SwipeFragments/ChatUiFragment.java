/*
 * Swipe page whose only control is a button, and tapping it opens the chat screen activity. The
 * layout is inflated without attaching it, because the fragment host adds the returned view.
 */
package com.pelvitor.bluetoothterminal.SwipeFragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvitor.bluetoothterminal.R;
import com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIActivity;

public class ChatUiFragment extends Fragment {

    public ChatUiFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_chat_ui, container, false);

        final Button buttonChatUI = (Button) view.findViewById(R.id.buttonChatUI);

        buttonChatUI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's context builds the explicit intent, and startActivity on the
                // fragment passes it through the host activity.
                startActivity(new Intent(ChatUiFragment.this.getContext(), ChatUIActivity.class));
            }
        });

        return view;
    }

}
