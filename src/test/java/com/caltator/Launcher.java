package com.caltator;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: Robolectric launches MainActivity as Android would, then the calls file plays the
 * page's part, one call a line:
 * <pre>
 *   ACTION JSON-ARGS          a call to the mkEXO plugin ("" stands for the blanked action)
 *   key NAME [down|up|long]   a remote key (KEYCODE_NAME); a full press by default
 *   click NAME                clicks the view with that id in the front dialog, or in the activity
 *   wait MS                   moves the clock on by MS, then lets background work settle
 * </pre>
 * ${media} and ${auth} in a line stand for the local stand-in servers' addresses, ${last} for the last
 * word of the last call's result. Every result
 * the page would get, every JS event sent to it and each change of the screen is printed.
 * Run: mvn -q test -Dtest=Launcher -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls", "calls.example.txt");
        try (LocalServers servers = new LocalServers()) {
            AppDriver app = new AppDriver(new Intent(Intent.ACTION_MAIN));
            System.out.println("started: " + app.launchUrl());
            int seen = app.received.size();
            String last = "";
            String screen = app.screen();
            System.out.println("screen: " + screen);
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                line = servers.expand(line.trim()).replace("${last}", last);
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] w = line.split("\\s+", 2);
                if (w[0].equals("key")) {
                    String[] k = w[1].split("\\s+");
                    app.key(k[0], k.length > 1 ? k[1] : "press");
                } else if (w[0].equals("click")) {
                    app.click(w[1]);
                } else if (w[0].equals("wait")) {
                    app.play(Long.parseLong(w[1]));
                } else {
                    String action = w[0].equals("\"\"") ? "" : w[0];
                    String result = app.call(action, w.length > 1 ? w[1] : "[]");
                    if (result != null) last = result.substring(result.lastIndexOf(' ') + 1);
                    app.settle(300);
                }
                for (; seen < app.received.size(); seen++) System.out.println("  " + app.received.get(seen));
                String now = app.screen();
                if (!now.equals(screen)) System.out.println("  screen: " + (screen = now));
            }
        }
    }
}
