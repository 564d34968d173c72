package com.wo.voice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The app's host here, for the README's start command (not part of `mvn test`): Robolectric runs
 * the main screen with the real VoiceService bound, the main looper keeps running so a client on
 * this machine can connect, and commands come from standard input until it ends:
 * "click VIEW_ID" or "menu ITEM_ID". The screen's texts are printed whenever they change.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenHost {
    private static final String END = "\0";

    @Test
    public void run() throws Exception {
        TestSupport.resetApp();
        // The user has allowed the microphone.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ServiceController<VoiceService> service = TestSupport.startService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity screen = controller.get();

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine())
                    input.add(line);
            } catch (IOException ignored) {
            }
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        System.out.println("Control port " + Settings.getInstance(screen).getControlPort()
                + ". Commands: click VIEW_ID (btn_start, check_mute), menu ITEM_ID (menu_settings,"
                + " menu_help, menu_about, menu_subscription). End of input quits.");
        String shown = "";
        while (true) {
            TestSupport.idle();
            String texts = texts(screen.getWindow().getDecorView());
            if (!texts.equals(shown))
                System.out.println("[screen] " + texts);
            shown = texts;
            String line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null)
                continue;
            if (line.equals(END))
                break;
            String[] words = line.trim().split("\\s+");
            int id = words.length == 2
                    ? screen.getResources().getIdentifier(words[1], "id", screen.getPackageName()) : 0;
            if (id != 0 && words[0].equals("click") && screen.findViewById(id) != null) {
                screen.findViewById(id).performClick();
            } else if (id != 0 && words[0].equals("menu") && shadowOf(screen).clickMenuItem(id)) {
                Intent next = shadowOf(screen).getNextStartedActivity();
                System.out.println("[opened] " + next.getComponent().getClassName());
            } else {
                System.out.println("[?] " + line);
            }
        }
        controller.destroy();
        service.destroy();
    }

    /** The texts of the visible text views, buttons and check boxes, in layout order. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + " | ";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
