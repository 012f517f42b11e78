/*
 * Plays the host's part for the app under Robolectric. Launches open activities on a stack of
 * controllers. settle runs the main looper in 50 ms steps and sleeps for real between them, so the
 * app's own threads make progress. After each step, pump starts and stops the services the app
 * asked for, opens the activities it started, and takes finished activities off the stack, passing
 * their results back to the caller and resuming the new top. waitFor and waitUntil are built on
 * settle, and all state lives in the instance's maps and lists.
 */
package com.garraren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import replacement.server.ApiServer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the app under Robolectric, and no more: starts the services the app asks
 * for, follows the activities it starts and runs the main looper.
 */
public class Host {

    /**
     * Live services keyed by class name, so a second start of the same service reuses its
     * controller.
     */
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    /**
     * The back stack, with the screen on top at the end.
     */
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * For each activity opened for a result: its caller's controller and the request code.
     */
    private final Map<Activity, Object[]> mRequests = new HashMap<>();
    /**
     * Every activity opened so far, in order, including ones already finished.
     */
    public final List<Activity> opened = new ArrayList<>();

    /** Starts the replacement server where the app's base URL setting points. */
    public static ApiServer startServer() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Uri.getPort gives -1 when the URL has no port, so Math.max then picks 80; an explicit
        // port such as 8080 is used as it is.
        return ApiServer.start(Math.max(80, Uri.parse(app.getString(R.string.app_environment)).getPort()));
    }

    /** Starts the app from its launcher icon. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity launch(Intent intent) {
        // A request code of -1 means the launch expects no result.
        open(intent, -1);
        return current();
    }

    public Activity current() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Runs the main looper for about the given time, letting the app's own threads work. */
    public Activity settle(long millis) {
        // Runs millis / 50 steps, rounded up: 500 gives 10 steps, 120 gives 3, and 0 gives none.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pump();
            try {
                // Real time has to pass as well as looper time, or background threads would get no
                // chance to work.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return current();
    }

    /** Settles until the current screen is of the given class, or fails after the given time. */
    public <T extends Activity> T waitFor(Class<T> screen, long millis) {
        waitUntil("screen " + screen.getSimpleName(), () -> screen.isInstance(current()), millis);
        return screen.cast(current());
    }

    /** Settles until the condition holds, or fails after the given time. */
    public void waitUntil(String what, BooleanSupplier condition, long millis) {
        // The condition is checked before each 100 ms settle and once more after the loop, so one
        // that already holds returns at once.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            settle(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what + "; on " + current());
        }
    }

    private void pump() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        // Services are handled first, then the activities started, then the finished ones, so a
        // screen opened in this pump can also close in it.
        while ((intent = shadow.getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = mServices.remove(serviceName(intent));
            if (service != null) {
                service.destroy();
            }
        }
        ShadowActivity.IntentForResult started;
        // The top screen is read again on each pass, so an activity that starts another as it
        // opens is handled in the same pump.
        while (current() != null && (started = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            open(started.intent, started.requestCode);
        }
        // Loops over a copy because entries are removed from the stack during the loop.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(mStack)) {
            if (screen.get().isFinishing()) {
                // The result is taken at finish, as Android does, before the screen pauses.
                ShadowActivity finished = shadowOf(screen.get());
                int resultCode = finished.getResultCode();
                Intent resultData = finished.getResultIntent();
                Object[] request = mRequests.remove(screen.get());
                boolean wasTop = screen == mStack.get(mStack.size() - 1);
                (wasTop ? screen.pause().stop() : screen).destroy();
                mStack.remove(screen);
                // The result is only delivered if the caller is still on the stack.
                if (request != null && mStack.contains(request[0])) {
                    shadowOf(((ActivityController<?>) request[0]).get()).callOnActivityResult(
                            (Integer) request[1], resultCode, resultData);
                }
                if (wasTop && !mStack.isEmpty()) {
                    // A screen that was under the closed top comes back through restart and
                    // resume.
                    mStack.get(mStack.size() - 1).restart().resume();
                }
            }
        }
    }

    /**
     * An explicit component gives the class name directly; otherwise the package manager resolves
     * it, and null means no service matched.
     */
    private String serviceName(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return info == null ? null : info.serviceInfo.name;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = serviceName(intent);
        if (name == null) {
            return;
        }
        ServiceController<? extends Service> service = mServices.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                mServices.put(name, service);
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        // The intent goes to onStartCommand on every start, whether the service was just created
        // or already running.
        service.withIntent(intent).startCommand(0, mServices.size());
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode) {
        // An implicit intent has no class in this process, so it is dropped and the stack does not
        // change.
        if (intent.getComponent() == null) {
            return; // another app's screen: the host has none
        }
        try {
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!mStack.isEmpty()) {
                // The old top is paused and stopped before the new screen is set up, in Android's
                // order.
                mStack.get(mStack.size() - 1).pause().stop();
            }
            // Read after stopping and before pushing, so the caller is the screen that was on top.
            ActivityController<? extends Activity> caller = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
            // setup takes the new activity through create, start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            mStack.add(controller);
            opened.add(controller.get());
            if (requestCode >= 0 && caller != null) {
                // Only launches with a request code and a caller are remembered, so pump can hand
                // their result back later.
                mRequests.put(controller.get(), new Object[] { caller, requestCode });
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The text of every shown TextView on the screen, one a line. */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // Counts only TextViews that are shown and have text, so hidden and empty labels add no
        // lines.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
