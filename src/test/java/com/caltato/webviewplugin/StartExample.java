/*
 * Replays a file of game requests against the plug-in under Robolectric and prints what goes each
 * way. Each trimmed line is a mode word and a JSON payload, split at the first space; lines that
 * start with # or have no space are skipped. The mode sync waits for an answer and prints its
 * data, and any other word sends the request asynchronously. The main looper is idled after every
 * line, so responses print before the next request.
 */
package com.caltato.webviewplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltato.communicator.GpmCommunicatorPlugin;
import com.caltato.communicator.vo.GpmCommunicatorMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the game's part under Robolectric with the messages file named by -Dmessages
 * (see README). Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        new GpmWebViewPlugin();
        GpmCommunicatorPlugin.setResponseHandler(message -> System.out.println("to the game: " + message.data));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            // The limit of 2 keeps spaces inside the JSON: async {"a": 1} splits into async and
            // {"a": 1}.
            final String[] request = line.trim().split(" ", 2);
            if (request.length < 2 || request[0].startsWith("#")) {
                continue;
            }
            final GpmCommunicatorMessage message = new GpmCommunicatorMessage("GPM_WEBVIEW", request[1], "");
            System.out.println(request[0] + " request: " + request[1]);
            if (request[0].equals("sync")) {
                final GpmCommunicatorMessage answer = GpmCommunicatorPlugin.sendRequestSync(message);
                System.out.println("sync answer: " + (answer == null ? null : answer.data));
            } else {
                GpmCommunicatorPlugin.sendRequestAsync(message);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
