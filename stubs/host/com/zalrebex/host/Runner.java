package com.zalrebex.host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Part of the host, not a stand-in: starts the app on Robolectric and plays its phone and owner
 * from commands, one a line, read from the file given as argument or from stdin (README, "Start
 * the app"). Blank lines and lines from # on are skipped. A view is an R.id name or a shown text
 * in quotes; $sms in a line stands for the code of the last SMS shown.
 * <pre>
 * tap &lt;view&gt;   long &lt;view&gt;   swipe &lt;view&gt; &lt;view&gt;   type &lt;id&gt; &lt;text&gt;   menu &lt;id&gt;   drawer   back
 * wait &lt;ms | view&gt;   show [png]   sms [number]   quit
 * phone &lt;number&gt; send &lt;to&gt; &lt;text&gt;   phone &lt;number&gt; call &lt;to&gt;   phone &lt;number&gt; answer|decline|hangup
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Runner {
    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("host.script", args[0]);
        Result r = new JUnitCore().run(Runner.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("host.script");
        BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new FileReader(script));
        Device device = new Device().boot();
        for (String line; (line = in.readLine()) != null; ) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.contains("$sms") && device.lastSms != null) line = line.replace("$sms", device.lastSms.replaceAll("\\D", ""));
            System.out.println("> " + line);
            String[] c = words(line, 3);
            if (c[0].equals("quit")) break;
            try {
                command(device, c);
            } catch (RuntimeException | AssertionError e) {
                System.out.println("! " + e);
            }
        }
    }

    /** The line's first n - 1 words (a word in quotes is one) and the rest as the last. */
    private static String[] words(String line, int n) {
        List<String> w = new ArrayList<>();
        Matcher m = Pattern.compile("(\"[^\"]*\"|\\S+)\\s*").matcher(line);
        for (int at = 0; at < line.length(); at = m.end()) {
            if (w.size() == n - 1 || !m.find(at)) {
                w.add(line.substring(at));
                break;
            }
            w.add(m.group(1));
        }
        return w.toArray(new String[0]);
    }

    /** The shown view of this id, or showing this text in quotes (waited for, 15 s at most). */
    private static View view(Device device, String name) {
        boolean text = name.length() > 1 && name.startsWith("\"") && name.endsWith("\"");
        String t = text ? name.substring(1, name.length() - 1) : name;
        if (!device.until(() -> (text ? device.shown(t) : device.find(t)) != null)) throw new IllegalStateException("no view " + name);
        return text ? device.shown(t) : device.find(t);
    }

    private static void command(Device device, String[] c) throws Exception {
        switch (c[0]) {
            case "tap": device.tap(view(device, c[1])); break;
            case "long": device.longTap(view(device, c[1])); break;
            case "swipe": device.swipe(view(device, c[1]), view(device, c[2])); break;
            case "type": device.type(c[1], c.length > 2 ? c[2] : ""); break;
            case "menu": device.menu(c[1]); break;
            case "drawer": device.drawer(); break;
            case "back": device.back(); break;
            case "wait":
                if (c[1].matches("\\d+")) device.waitMs(Long.parseLong(c[1]));
                else view(device, c[1]);
                break;
            case "show": device.show(c.length > 1 ? c[1] : null); break;
            case "sms": device.sms(c.length > 1 ? c[1] : null); break;
            case "phone": {
                String[] a = c[2].split("\\s+", 3);
                Phone p = device.phone(c[1]);
                switch (a[0]) {
                    case "send": p.send(a[1], a.length > 2 ? a[2] : ""); break;
                    case "call": p.call(a[1]); break;
                    case "answer": p.answer(); break;
                    case "decline": p.decline(); break;
                    case "hangup": p.hangUp(); break;
                    default: throw new IllegalArgumentException("phone: " + a[0]);
                }
                device.waitMs(500);
                break;
            }
            default: throw new IllegalArgumentException("unknown command " + c[0]);
        }
    }
}
