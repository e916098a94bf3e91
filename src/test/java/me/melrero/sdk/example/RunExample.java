package me.melrero.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.melrero.sdk.PlayerActivity;
import me.melrero.sdk.WebAppInterface;
import stubs.AdServer;

// Runs the example: Robolectric is the Android host, the stand-in ad server the server. A WebView runs no
// JavaScript here, so this does the player page's part through the FAAN interface, as the page would.
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        AdServer.start();
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Intent intent = null;
        // Waits up to 500 rounds of 20 ms for the example to start the player.
        for (int i = 0; i < 500 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) idle();

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        WebAppInterface page = (WebAppInterface) shadowOf(player.adView).getJavascriptInterface("FAAN");
        // This does the page's part in order: started, finished, then terminated.
        page.onStarted();
        page.onFinished();
        page.onTerminate();
        // Waits until the complete notice reaches the server.
        for (int i = 0; i < 500 && !AdServer.requests.toString().contains("type=complete"); i++) idle();

        System.out.println("ad server: received");
        for (String request : AdServer.requests) System.out.println("  " + request);
    }

    /**
     * Runs the tasks posted to the main thread, then gives the network threads time.
     */
    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }
}
