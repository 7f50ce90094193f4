package com.zalrebex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Part of the host, not a stand-in: plays the phone and its owner on Robolectric, for tests and
 * the Runner alike. It boots the app as Android does (the manifest's Application, which
 * Robolectric makes, then the launcher activity from the launch intent) and, like the OS, starts
 * what the app's intents name: the next started activity becomes the current one, a started
 * service is created and started, a finished activity gives the screen (and its result) back to
 * the one below. The owner taps and types by id name (R.id names) or shown text, goes back and waits; the
 * phone delivers SMS and a second phone reaches the app through {@link Server}. Nothing here adds
 * behaviour to the app. Run it in a class annotated @GraphicsMode(NATIVE) for real pictures.
 */
public class Device {
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final IntentForResult started;

        Screen(ActivityController<? extends Activity> controller, IntentForResult started) {
            this.controller = controller;
            this.started = started;
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ServiceController<? extends Service>> RUNNING = new ArrayList<>();
    private final Map<String, Phone> phones = new HashMap<>();
    private final Map<String, Integer> smsSeen = new HashMap<>();
    private Activity last;
    private int startId;
    private Toast toast;
    /** The text of the last SMS the phone showed its owner, or null. */
    public String lastSms;
    /** The activity intents started (the launch and the app's own), oldest first, also those another app takes. */
    public final List<Intent> started = new ArrayList<>();
    /** What the app started outside itself (a camera, a viewer, settings), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    /** Where show() puts a PNG given by a relative name. */
    public File out = new File(System.getProperty("host.out", "target"));

    public Device() {
        // an earlier test's process is gone, and its services with it
        for (ServiceController<? extends Service> c : RUNNING)
            try {
                c.destroy();
            } catch (RuntimeException e) {
                // it was bound to that process's application
            }
        RUNNING.clear();
        Server.get(); // the servers the app reaches are up before it starts
        // the call screens animate forever: frames run only as the clock advances
        ShadowChoreographer.setPaused(true);
        // ringtones and sounds play for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the phone's storage has room (16 GB free of 32)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 23, 1 << 22, 1 << 22);
    }

    /** Starts the app from the launcher, as its owner does, and lets a second pass (the launcher routes after 500 ms). */
    public Device boot() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(new IntentForResult(launch, -1));
        return waitMs(1000);
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    private void open(IntentForResult started) {
        Intent intent = started.intent;
        this.started.add(intent);
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null || !info.packageName.equals(app.getPackageName())) {
            System.out.println("outside the app: " + intent);
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type = type(info.name, Activity.class);
        boolean single = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0;
        for (int i = stack.size() - 1; single && i >= 0; i--)
            if (stack.get(i).controller.get().getClass() == type) {
                while (stack.size() > i + 1) close(stack.size() - 1);
                stack.get(i).controller.newIntent(intent);
                return;
            }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent);
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.controller.pause();
        stack.add(new Screen(c, started));
        c.setup();
        last = c.get();
        if (below != null) below.controller.stop();
    }

    /** Ends the activity at this place of the stack, giving its result to the one that asked for it. */
    private void close(int at) {
        Screen s = stack.remove(at);
        Activity a = s.controller.get();
        if (!a.isFinishing()) a.finish();
        boolean top = at == stack.size();
        if (top) s.controller.pause();
        if (at > 0 && s.started.requestCode >= 0)
            shadowOf(stack.get(at - 1).controller.get()).receiveResult(s.started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        if (top && at > 0) stack.get(at - 1).controller.restart().resume();
        if (top) s.controller.stop();
        s.controller.destroy();
    }

    /** Ends the app as the OS ends its process: its screens are destroyed, top first, then its services. */
    public void quit() {
        while (!stack.isEmpty()) close(stack.size() - 1);
        for (ServiceController<? extends Service> c : services.values()) c.destroy();
        services.clear();
    }

    /** Does what the OS does about what the app asked meanwhile; true if it did something. */
    private boolean follow() {
        boolean did = false;
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).controller.get().isFinishing()) {
                close(i);
                did = true;
            }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; did = true) {
            // both records of a start go in step; the one for results has the request code
            IntentForResult r = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
            open(r != null ? r : new IntentForResult(i, -1));
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; did = true) {
            ResolveInfo r = app.getPackageManager().resolveService(i, 0);
            if (r == null) continue;
            ServiceController<? extends Service> c = services.get(r.serviceInfo.name);
            if (c == null) {
                services.put(r.serviceInfo.name, c = Robolectric.buildService(type(r.serviceInfo.name, Service.class), i).create());
                RUNNING.add(c);
            }
            c.withIntent(i).startCommand(0, ++startId);
        }
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; did = true) {
            ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("toast: " + toast());
        }
        return did;
    }

    private static <T> Class<? extends T> type(String name, Class<T> base) {
        try {
            return Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main thread for a frame (a layout pass) and follows the app's intents until nothing new comes. */
    public Device idle() {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            for (View w : WindowManagerGlobal.getInstance().getWindowViews()) if (w.isShown()) scroll(w);
        } while (follow());
        return this;
    }

    /** A frame's draw pass lets each shown view move its scroll on (a pager settling on the page picked, say); Robolectric draws nothing. */
    private static void scroll(View v) {
        v.computeScroll();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE) scroll(((ViewGroup) v).getChildAt(i));
    }

    /** Lets this much time pass, on the main looper's clock and for the app's other threads. */
    public Device waitMs(long ms) {
        for (long t = 0; t < ms; t += 20) step();
        return this;
    }

    /** Waits (15 s at most) until the condition holds. */
    public boolean until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; step())
            if (condition.getAsBoolean()) return true;
        return false;
    }

    private void step() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        idle();
    }

    /** The shown windows of the current activity (its own, dialogs, pop-ups), the top one last. */
    public List<View> windows() {
        List<View> l = new ArrayList<>();
        Window w = current().getWindow();
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            IBinder t = ((WindowManager.LayoutParams) v.getLayoutParams()).token;
            if (v.isShown() && (v == w.getDecorView() || t != null && (t == w.getAttributes().token || t == w.getDecorView().getWindowToken()))) l.add(v);
        }
        return l;
    }

    /** The shown view of this id name ("user_id", or "android:button1"), top window first, or null. */
    public View find(String id) {
        int i = id.indexOf(':');
        int res = app.getResources().getIdentifier(id.substring(i + 1), "id", i < 0 ? app.getPackageName() : id.substring(0, i));
        List<View> w = windows();
        for (int k = w.size() - 1; res != 0 && k >= 0; k--) {
            View v = w.get(k).findViewById(res);
            if (v != null && v.isShown()) return v;
        }
        return null;
    }

    public View view(String id) {
        View v = find(id);
        if (v == null) throw new IllegalStateException("no view " + id + " on " + current());
        return v;
    }

    /** The first shown view on screen that passes the test, top window first, or null. */
    public View onScreen(Predicate<View> test) {
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            View v = onScreen(w.get(i), test);
            if (v != null) return v;
        }
        return null;
    }

    private static View onScreen(View v, Predicate<View> test) {
        if (v.isShown() && test.test(v) && v.getGlobalVisibleRect(new Rect())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = onScreen(((ViewGroup) v).getChildAt(i), test);
            if (r != null) return r;
        }
        return null;
    }

    /** The shown view whose text is this (a list row, a tab, a dialog item), top window first, or null. */
    public View shown(String text) {
        return onScreen(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** Taps the view showing this text once it is on screen (15 s at most). */
    public Device tapText(String text) {
        if (!until(() -> shown(text) != null)) throw new IllegalStateException("no text " + text + " on " + current());
        return tap(shown(text));
    }

    /** Opens the screen's drawer, as a swipe from the edge does. */
    public Device drawer() {
        View d = onScreen(v -> v instanceof DrawerLayout);
        if (d == null) throw new IllegalStateException("no drawer on " + current());
        ((DrawerLayout) d).openDrawer(Gravity.START, false);
        return idle();
    }

    /** A tap on the view: the first clickable view from it up handles it, or the list it is an item of. */
    public Device tap(String id) {
        return tap(view(id));
    }

    /** A tap on this view (one the test found, such as a row by its text), handled as by {@link #tap(String)}. */
    public Device tap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable() || v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                list.performItemClick(v, at, list.getItemIdAtPosition(at));
                break;
            }
        }
        return idle();
    }

    /** A long press on the view: the first long-clickable view from it up handles it, or the list it is an item of; unhandled, it is a tap. */
    public Device longTap(String id) {
        return longTap(view(id));
    }

    public Device longTap(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isLongClickable()) {
                // a long press that no listener takes ends as a tap when the finger lifts
                if (!v.performLongClick()) v.performClick();
                break;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int at = list.getPositionForView(v);
                AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
                if (l == null || !l.onItemLongClick(list, v, at, list.getItemIdAtPosition(at))) list.performItemClick(v, at, list.getItemIdAtPosition(at));
                break;
            }
        }
        return idle();
    }

    /** Picks this item (R.id name) of the current screen's options menu, as from the overflow. */
    public Device menu(String id) {
        shadowOf(current()).clickMenuItem(app.getResources().getIdentifier(id, "id", app.getPackageName()));
        return idle();
    }

    /** A finger on the middle of the view: MotionEvent.ACTION_DOWN, ACTION_MOVE or ACTION_UP. */
    public Device touch(String id, int action) {
        View v = view(id);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        return idle();
    }

    /** A finger drags from the middle of one view to the middle of another and lets go (a swipe). */
    public Device swipe(String from, String to) {
        return swipe(view(from), view(to));
    }

    public Device swipe(View a, View b) {
        View root = a.getRootView();
        int[] p = new int[2], q = new int[2];
        a.getLocationInWindow(p);
        b.getLocationInWindow(q);
        float x0 = p[0] + a.getWidth() / 2f, y0 = p[1] + a.getHeight() / 2f, x1 = q[0] + b.getWidth() / 2f, y1 = q[1] + b.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
        return idle();
    }

    /** Puts this text into a text field in place of what it held. */
    public Device type(String id, String text) {
        TextView v = (TextView) view(id);
        v.requestFocus();
        v.setText(text);
        return idle();
    }

    /** The back key, to the top window (a dialog, or the activity). */
    public Device back() {
        List<View> w = windows();
        View top = w.get(w.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return idle();
    }

    /** The visible texts of the screen, one a line with the view's id name, top window last. */
    public String texts() {
        StringBuilder b = new StringBuilder();
        for (View w : windows()) texts(w, b);
        return b.toString();
    }

    private void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
            CharSequence t = ((TextView) v).getText(), hint = ((TextView) v).getHint();
            if (t.length() > 0 || hint != null)
                b.append(v.getId() > 0 ? app.getResources().getResourceEntryName(v.getId()) : "-").append(": ")
                        .append(t.length() > 0 ? t : "(" + hint + ")").append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    /** The text of the last toast, or null: that of its own view's text views (a view in no window here), else its text. */
    public String toast() {
        Toast t = ShadowToast.getLatestToast();
        if (t == null || t.getView() == null) return t == null ? null : ShadowToast.getTextOfLatestToast();
        StringBuilder b = new StringBuilder();
        words(t.getView(), b);
        return b.toString().trim();
    }

    private static void words(View v, StringBuilder b) {
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) words(((ViewGroup) v).getChildAt(i), b);
    }

    /** Prints the screen's texts and, given a file name, saves a picture of it (PNG; relative names go to {@link #out}). */
    public Device show(String png) throws Exception {
        System.out.println("== " + current().getClass().getSimpleName() + "\n" + texts());
        if (png == null) return this;
        List<View> w = windows();
        View root = w.get(0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View v : w) {
            // the window manager's part: dim behind a dialog, place a window by its gravity
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            Rect at = new Rect();
            Gravity.apply(lp.gravity, v.getWidth(), v.getHeight(), new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), lp.x, lp.y, at);
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            canvas.save();
            canvas.translate(at.left, at.top);
            v.draw(canvas);
            canvas.restore();
        }
        File f = new File(png).isAbsolute() ? new File(png) : new File(out, png);
        f.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream o = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("picture: " + f);
        return this;
    }

    /** The phone of this number receives the server's last SMS to it; null: a number with one not yet delivered here. */
    public Device sms(String number) {
        for (Map.Entry<String, List<String>> e : Server.get().outbox.entrySet())
            if (number == null && !e.getKey().startsWith("voice:") && e.getValue().size() > smsSeen.getOrDefault(e.getKey(), 0)) number = e.getKey();
        String text = number == null ? null : Server.get().lastSms(number);
        if (text == null) throw new IllegalStateException("no SMS for " + (number == null ? "this phone" : number));
        smsSeen.put(number, Server.get().outbox.get(number).size());
        return sms("1000", text);
    }

    /** The phone receives an SMS with this text, as the SMS_RECEIVED broadcast. */
    public Device sms(String from, String text) {
        System.out.println("sms from " + from + ": " + text);
        lastSms = text;
        Intent i = new Intent("android.provider.Telephony.SMS_RECEIVED");
        i.putExtra("pdus", new Object[]{Server.pdu(from, text)});
        i.putExtra("format", "3gpp");
        app.sendBroadcast(i);
        return idle();
    }

    /** The phone's own (GSM) line changes state (TelephonyManager.CALL_STATE_*): the OS's PHONE_STATE broadcast. */
    public Device phoneState(int state) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(state);
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        i.putExtra(TelephonyManager.EXTRA_STATE, state == TelephonyManager.CALL_STATE_IDLE ? TelephonyManager.EXTRA_STATE_IDLE
                : state == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING : TelephonyManager.EXTRA_STATE_OFFHOOK);
        app.sendBroadcast(i);
        return idle();
    }

    /** A second phone of this number, signed in on the first use. */
    public Phone phone(String number) {
        return phones.computeIfAbsent(number, n -> Server.get().phone(n));
    }
}
