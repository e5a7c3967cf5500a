package com.symbol.mxmf;

import android.content.Intent;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: boots the framework on a Robolectric device and runs a script of device events and
 * binder calls, printing the Android log, each answer, the broadcasts sent and the services
 * started.
 *
 *   mvn -q test -Dtest=MxmfHost -Dsurefire.failIfNoSpecifiedTests=false -Dmxmf.script=samples/start.txt
 *
 * Script lines ('#' starts a comment):
 *   boot                                      BOOT_COMPLETED to the receiver
 *   time MINUTES                              device time passes
 *   request FILE as PACKAGE [KEY=VALUE ...]   processXml(FILE's text, extras) called by PACKAGE
 *   value KEY as PACKAGE                      getValue(KEY) called by PACKAGE
 *   remove PACKAGE [replacing]                PACKAGE_REMOVED to the receiver
 */
@RunWith(RobolectricTestRunner.class)
public class MxmfHost {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AndroidHost host = new AndroidHost();
        int broadcastsShown = 0;
        int servicesShown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("mxmf.script", "samples/start.txt")))) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#"))
                continue;
            System.out.println("==> " + line.trim());
            switch (words[0]) {
                case "boot":
                    host.boot();
                    break;
                case "time":
                    host.passTime(Duration.ofMinutes(Long.parseLong(words[1])));
                    break;
                case "request":
                    Map<String, String> extras = new HashMap<String, String>();
                    for (int i = 4; i < words.length; i++)
                        extras.put(words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
                    String xml = new String(Files.readAllBytes(Paths.get(words[1])), StandardCharsets.UTF_8);
                    System.out.println("<== answer: " + host.request(words[3], xml, extras));
                    break;
                case "value":
                    System.out.println("<== value: " + host.value(words[3], words[1]));
                    break;
                case "remove":
                    Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + words[1]));
                    removed.putExtra(Intent.EXTRA_REPLACING, words.length > 2 && words[2].equals("replacing"));
                    host.broadcast(removed);
                    break;
                default:
                    throw new IllegalArgumentException("unknown script line: " + line);
            }
            List<Intent> broadcasts = host.broadcastsSent();
            for (; broadcastsShown < broadcasts.size(); broadcastsShown++)
                System.out.println("<== broadcast: " + broadcasts.get(broadcastsShown).getAction() + " " + broadcasts.get(broadcastsShown).getExtras());
            for (; servicesShown < host.otherServicesStarted.size(); servicesShown++)
                System.out.println("<== service started: " + host.otherServicesStarted.get(servicesShown).getComponent().flattenToShortString()
                        + " " + host.otherServicesStarted.get(servicesShown).getExtras());
        }
    }
}
