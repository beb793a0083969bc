/*
 * Read-only chat list entry holding text, an image resource, a display mode, a time label, the
 * list positions where the time shows, and a connection text. MessageAdapter reads these through
 * the getters to choose and fill a row.
 */
package com.pelvitor.bluetoothterminal.UIs.ChatUI.ChatUIClasses;

import java.util.ArrayList;

public class Message {

    private String Message;
    private int Image;
    private int Mode;// 0-LEFT 1-RIGHT 2-bluetooth connected , 3-bluetooth disconnected
    private String Time;
    private ArrayList<Integer> TimeVisibleItems;
    private String ConnectionString;

    /**
     * Every other field keeps its default: image 0, mode 0, and a null time, visibility list and
     * connection text.
     */
    public Message(String message) {
        Message = message;
    }

    public Message(String message, int image, int mode, String time, ArrayList<Integer> timeVisibleItems, String connectionString) {
        Message = message;
        Image = image;
        Mode = mode;
        Time = time;
        TimeVisibleItems = timeVisibleItems;
        ConnectionString = connectionString;
    }

    public String getMessage() {
        return Message;
    }

    public int getImageResourceID() {
        return Image;
    }

    public int getMode() {
        return Mode;
    }

    public String getTime() {
        return Time;
    }

    public ArrayList<Integer> getTimeVisibility() {
        return TimeVisibleItems;
    }

    public String getConnectionString() {
        return ConnectionString;
    }
}
