/*
 * Turns hardware-button broadcast intents into synthetic key events for the web page. The
 * constructor fills two static tables keyed by intent action: one gives a key code, the other says
 * whether the action is a press or a release. onReceive looks up both and builds a string shaped
 * like KeyEvent.toString(). It then passes that string to WebAppInterface.notify, the same path
 * main uses for real key presses, so the page sees a single stream of key events.
 */
package net.lorvidex.webrtc2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

public class MyBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "MyBroadcastReceiver";
    /**
     * Both tables are shared by all instances, so each construction rewrites the same entries and
     * their content stays the same.
     */
    private static Map<String, Integer> keycodeMap = new HashMap<>();
    private static Map<String, Boolean> keydownMap = new HashMap<>();

    public MyBroadcastReceiver() {
        keycodeMap.put("com.zello.ptt.down", 266); /** keycode for Zello */
        keycodeMap.put("com.zello.ptt.up", 266); /** keycode for Zello */

        keycodeMap.put("android.intent.action.PTT.down", 266);
        keycodeMap.put("android.intent.action.PTT.up", 266);

        keycodeMap.put("android.intent.action.SOS.down", 267);
        keycodeMap.put("android.intent.action.SOS.up", 267);

        keycodeMap.put("android.intent.action.CHANNELUP.down", 271);
        keycodeMap.put("android.intent.action.CHANNELUP.up", 271);

        keycodeMap.put("android.intent.action.CHANNELDOWN.down", 270);
        keycodeMap.put("android.intent.action.CHANNELDOWN.up", 270);

        keycodeMap.put("android.intent.action.call.down", KeyEvent.KEYCODE_CALL);
        keycodeMap.put("android.intent.action.call.up", KeyEvent.KEYCODE_CALL);

        // Mute has only an "on" entry, and it is marked as a press, so it never produces a
        // matching release.
        keycodeMap.put("android.intent.action.MUTE.on", 268); /** keycode for mute button */

        keydownMap.put("com.zello.ptt.down", true);
        keydownMap.put("com.zello.ptt.up", false);

        keydownMap.put("android.intent.action.PTT.down", true);
        keydownMap.put("android.intent.action.PTT.up", false);

        keydownMap.put("android.intent.action.SOS.down", true);
        keydownMap.put("android.intent.action.SOS.up", false);

        keydownMap.put("android.intent.action.CHANNELUP.down", true);
        keydownMap.put("android.intent.action.CHANNELUP.up", false);

        keydownMap.put("android.intent.action.CHANNELDOWN.down", true);
        keydownMap.put("android.intent.action.CHANNELDOWN.up", false);

        keydownMap.put("android.intent.action.call.down", true);
        keydownMap.put("android.intent.action.call.up", false);

        keydownMap.put("android.intent.action.MUTE.on", true);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both lookups need the action to be one of the keys put in the constructor.
        int keycode = keycodeMap.get(intent.getAction());
        boolean isdown = keydownMap.get(intent.getAction());

        StringBuilder msg = new StringBuilder();
        msg.append("KeyEvent {");

        if(isdown) {
            msg.append("action=ACTION_DOWN");
        } else {
            msg.append("action=ACTION_UP");
        }

        msg.append(", keyCode=" + keycode);
        // The scan code repeats the key code because the broadcast carries no scan code, e.g.
        // PTT.down yields "KeyEvent {action=ACTION_DOWN, keyCode=266, scanCode=266, this is
        // actually a broadcast intent!}".
        msg.append(", scanCode=" + keycode);
        msg.append(", this is actually a broadcast intent!");
        msg.append("}");
        // The boolean that notify returns is not used here, since a broadcast has no key dispatch
        // that could be stopped.
        WebAppInterface.notify(keycode, msg.toString());
    }
}
