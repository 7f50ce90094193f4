package com.zalrebex.host;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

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
 * the app"). Blank lines and lines from # on are skipped.
 * <pre>
 * tap &lt;id&gt;                  type &lt;id&gt; &lt;text&gt;        back           wait &lt;ms | id&gt;
 * show [png]                 sms [number]            quit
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
            String[] c = line.replaceAll("#.*", "").trim().split("\\s+", 3);
            if (c[0].isEmpty()) continue;
            System.out.println("> " + line.trim());
            if (c[0].equals("quit")) break;
            try {
                command(device, c);
            } catch (RuntimeException | AssertionError e) {
                System.out.println("! " + e);
            }
        }
    }

    private static void command(Device device, String[] c) throws Exception {
        switch (c[0]) {
            case "tap": device.tap(c[1]); break;
            case "type": device.type(c[1], c.length > 2 ? c[2] : ""); break;
            case "back": device.back(); break;
            case "wait":
                if (c[1].matches("\\d+")) device.waitMs(Long.parseLong(c[1]));
                else if (!device.until(() -> device.find(c[1]) != null)) System.out.println("! no view " + c[1]);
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
