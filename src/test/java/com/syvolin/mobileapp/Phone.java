package com.syvolin.mobileapp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.syvolin.mobileapp.activities.ChooseDeviceActivity;
import com.syvolin.mobileapp.activities.ConnectingActivity;
import com.syvolin.mobileapp.activities.LoginActivity;
import com.syvolin.mobileapp.activities.Promo.MiFalconCarouselActivity;
import com.syvolin.mobileapp.network.Network;
import com.syvolin.mobileapp.notifications.MyFcmListenerService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.Panel;
import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' hands on Robolectric's phone: starts the stand-in server the app is pointed at, opens
 * the app at its launcher, follows the screens it opens, and lets the main looper run while the
 * server answers.
 */
public final class Phone {

    private static final AtomicInteger users = new AtomicInteger();
    /** The phone's network, which sends the app's requests one at a time (see boot). */
    private static final ThreadPoolExecutor ONE_AT_A_TIME = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private static Application booted;
    /** The phone's back stack: the top screen is resumed, the ones below it stopped. */
    private static final List<ActivityController<?>> stack = new ArrayList<>();

    private Phone() {
    }

    /** A new account of the stand-in service with this role ("6": end user) and the password "secret1". */
    public static String newAccount(String role) {
        String email = "user" + users.incrementAndGet() + "." + System.nanoTime() + "@example.com";
        server().accounts.add(email, "secret1", "Ann", role).phoneNumber = "0821234567";
        return email;
    }

    /** Signs in from the launcher as a user does and returns the device list it opens. */
    public static ChooseDeviceActivity signIn(String email, String password) {
        LoginActivity login = (LoginActivity) launch();
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        click(login, R.id.sign_in_button);
        return next(login, ChooseDeviceActivity.class);
    }

    /**
     * Signs in as a new user who has this panel, taps it in the device list, gives its panel code
     * when asked and returns the panel screen that opens.
     */
    public static <T extends Activity> T connect(Panel panel, Class<T> screen) {
        String email = newAccount("6");
        server().devices.link(email, panel, 1);
        ChooseDeviceActivity devices = signIn(email, "secret1");
        RecyclerView list = devices.findViewById(R.id.recyclerView_myDevices);
        waitFor("the device list", () -> list.getAdapter().getItemCount() == 1);
        tap(list, 0);
        ConnectingActivity connecting = next(devices, ConnectingActivity.class);
        if (!panel.panelCode.isEmpty()) {
            Dialog code = dialog("Enter Panel Code");
            ((EditText) code.findViewById(R.id.enterudlcode_dialog_editText_panelcode)).setText(panel.panelCode);
            press(code, DialogInterface.BUTTON_POSITIVE);
        }
        return next(connecting, screen);
    }

    /** An alarm push's data (NType 1) for a device and a Contact ID event code. */
    public static String alarm(long deviceId, String contactId) {
        return "{\"PId\":1,\"DTId\":\"201\",\"DId\":\"" + deviceId + "\",\"CId\":\"" + contactId + "\","
                + "\"Msg\":\"Zone 3: Door: Open\",\"PName\":\"Area 1\",\"DName\":\"Home\",\"AName\":\"Burglary\","
                + "\"Time\":\"2024-01-05T10:00:00.000\"}";
    }

    /** Hands the app a push, as the push service does. */
    public static void push(String id, String type, String data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("app@push.example").setMessageId(id).addData("NId", id);
        if (type != null) {
            message.addData("NType", type);
        }
        if (data != null) {
            message.addData("Data", data);
        }
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(message.build());
        idle();
    }

    /**
     * What only the panel itself causes (a zone opening, an alarm, AC failing), sent to the
     * stand-in's control entry, e.g. "zone=3&active=true" (see standin.Devices).
     */
    public static void panelEvent(Panel panel, String query) {
        try {
            HttpURLConnection post = (HttpURLConnection) new URL(server().url() + "standin/panel/" + panel.serial + "?" + query).openConnection();
            post.setRequestMethod("POST");
            assertTrue(post.getResponseCode() == 200);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    public static void click(View view) {
        settle();
        view.performClick();
        idle();
    }

    /** Holds a finger on a view past the long-press time and lifts it, as a user does to rename. */
    public static void hold(View view) {
        settle();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        idle();
    }

    /** Turns the phone, which recreates the top screen, and returns the new one. */
    public static Activity rotate() {
        ActivityController<?> top = stack.get(stack.size() - 1);
        top.recreate();
        idle();
        return top.get();
    }

    /** Pulls a list down to refresh it, as a user's swipe does, once the reads under way have ended. */
    public static void swipeRefresh(SwipeRefreshLayout layout) {
        settle();
        try {
            Field listener = layout.getClass().getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog with this title to show and returns it. */
    public static Dialog dialog(String title) {
        Dialog[] found = new Dialog[1];
        int frameworkTitle = Resources.getSystem().getIdentifier("alertTitle", "id", "android");
        waitFor("a dialog titled " + title, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView titleView = dialog.findViewById(R.id.alertTitle);
                if (titleView == null) {
                    titleView = dialog.findViewById(frameworkTitle);
                }
                if (dialog.isShowing() && titleView != null && titleView.getText().toString().equals(title)) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Presses a button of a dialog, e.g. DialogInterface.BUTTON_POSITIVE. */
    public static void press(Dialog dialog, int which) {
        settle();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /** Waits for the error the app shows for a gateway's error page, and closes it and any other dialog. */
    public static void gatewayError() {
        dialog("Unknown Error Received");
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            shown.dismiss();
        }
        idle();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The shared stand-in server; call before the app makes its first request. */
    public static StandInServer server() {
        try {
            return StandInServer.shared();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a phone has and Robolectric leaves out: an Android id, the content providers of the
     * manifest created when the app's process starts (Firebase starts in one), and a media player
     * that can open the app's sounds. Once for each test's application.
     */
    public static void boot() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == booted) {
            return;
        }
        booted = app;
        // The screens a previous test left open are closed, so they no longer hear app-wide events.
        for (ActivityController<?> left : stack) {
            try {
                left.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already stopped or destroyed
            }
        }
        stack.clear();
        server();
        // A new phone's app has no connections yet: those the last test left idle are closed.
        settle();
        Network.getHttpClient().getHttpClient().getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
        // The HTTP library shares one context among the requests that run at once, so on loopback,
        // where answers come at once, one request can take up another's connection as it is freed
        // or cancelled, and fail. The phone here sends the app's requests one at a time.
        Network.getHttpClient().setThreadPool(ONE_AT_A_TIME);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        try {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the app the way the launcher does. */
    public static Activity launch() {
        boot();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.syvolin.mobileapp");
        return start(launcher);
    }

    /** Starts the activity an intent names and brings it to the front. */
    public static <T extends Activity> T start(Intent intent) {
        boot();
        try {
            @SuppressWarnings("unchecked")
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                ActivityController<?> top = stack.get(stack.size() - 1);
                top.pause().stop();
                if (top.get().isFinishing()) {
                    stack.remove(top);
                    top.destroy();
                }
            }
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the given screen to open another and starts that one, as the phone would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = opened(from, expected);
        assertTrue("expected " + expected.getSimpleName() + " to be opened, got " + intent,
                intent.getComponent() != null && intent.getComponent().getClassName().equals(expected.getName()));
        return start(intent);
    }

    /**
     * Waits for the given screen to open something (a screen, a browser) and returns the intent.
     * The phone's permission prompts are passed over, and so is the promotion the app shows once
     * (which the user closes) unless it is the screen expected.
     */
    public static Intent opened(Activity from, Class<?> expected) {
        Intent[] found = new Intent[1];
        waitFor("a screen to open", () -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                boolean promotion = next.getComponent() != null && expected != MiFalconCarouselActivity.class
                        && next.getComponent().getClassName().equals(MiFalconCarouselActivity.class.getName());
                if (!promotion && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    public static Intent opened(Activity from) {
        return opened(from, null);
    }

    /** Leaves the app, as the home button does, and comes back to the top screen after this step. */
    public static void leaveAndReturn(Runnable meanwhile) {
        ActivityController<?> top = stack.get(stack.size() - 1);
        top.pause().stop();
        meanwhile.run();
        top.restart().resume();
        idle();
    }

    /**
     * The system ends the app's process behind the top screen and later opens the screen again
     * from the state it saved, as after a long time in the background.
     */
    public static <T extends Activity> T restoreAfterProcessDeath(T top) {
        ActivityController<?> old = stack.remove(stack.size() - 1);
        assertTrue(old.get() == top);
        Bundle saved = new Bundle();
        old.pause().stop().saveInstanceState(saved).destroy();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        @SuppressWarnings("unchecked")
        ActivityController<T> restored = Robolectric.buildActivity((Class<T>) top.getClass(), top.getIntent())
                .setup(parcel.readBundle(top.getClassLoader()));
        parcel.recycle();
        stack.add(restored);
        idle();
        return restored.get();
    }

    /** Taps a row of a list, as a finger does, a second after anything before. */
    public static void tap(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        waitFor("row " + position, () -> !list.isLayoutRequested() && list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Long-presses a row of a list. */
    public static void longPress(RecyclerView list, int position) {
        settle();
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
    }

    /**
     * Waits, as a user does, until the app is not waiting for the server: a screen that is still
     * loading ignores a tap.
     */
    public static void settle() {
        int[] quiet = {0};
        waitFor("the app to settle", () -> {
            boolean sending = ONE_AT_A_TIME.getCompletedTaskCount() < ONE_AT_A_TIME.getTaskCount();
            quiet[0] = sending || server().busy() ? 0 : quiet[0] + 1;
            return quiet[0] >= 3;
        });
    }

    /**
     * Runs the main looper until the condition holds, while the server's answers arrive; the
     * phone's clock runs ahead of the real one meanwhile, so its delayed re-reads come sooner.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        Instant end = Instant.now().plusSeconds(20);
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, Instant.now().isBefore(end));
            idle(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        idle();
    }

    /**
     * Runs what is due on the main looper, letting 10 ms of the phone's time pass; then, as the
     * phone does, destroys the screens that finished and brings back the one below.
     */
    public static void idle() {
        idle(Duration.ofMillis(10));
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                stack.remove(i);
                if (i == stack.size()) {
                    controller.pause().stop().destroy();
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                } else {
                    controller.destroy();
                }
            }
        }
    }
}
