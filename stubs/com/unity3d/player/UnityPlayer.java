// Stand-in for the Unity engine: UnitySendMessage delivers to whoever plays the game's side,
// here by printing each message and keeping it for the host example and the tests.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent so far, as {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("unity: " + gameObject + "." + method + " " + message);
    }
}
