package barcelona.blackout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import barcelona.blackout.ads.AdManager;
import barcelona.blackout.android.BlackoutManager;
import barcelona.blackout.android.VolleyManager;

import backend.StudioBackend;

import com.android.volley.RequestQueue;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * What every test starts from: the backend stand-in answering on this machine from its own copy of
 * the shipped answers, the game's main activity current, and what the run prints kept to read.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHarness {
    /**
     * The port must match the one StudioBackend.start is given below.
     */
    private static final String END_POINT = "http://127.0.0.1:47321/";
    private static HttpServer backend;
    private static File answers;

    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected ActivityController<MessagingUnityPlayerActivity> activity;
    private final List<BlackoutManager> started = new ArrayList<BlackoutManager>();

    @Before
    public void startGame() throws IOException {
        // The server and its answers directory are static, so they are started once and shared by
        // every test in the run.
        if (backend == null) {
            answers = Files.createTempDirectory("answers").toFile();
            backend = StudioBackend.start(47321, answers);
        }
        // The directory is emptied and refilled from the shipped answers, so nothing a previous
        // test wrote with answer survives.
        for (File answer : answers.listFiles())
            answer.delete();
        for (File answer : new File("stubs/backend/answers").listFiles())
            Files.copy(answer.toPath(), new File(answers, answer.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Points the plug-in at the local server before anything is launched.
        System.setProperty("blackout.endPoint", END_POINT);
        // Output goes to the real console and is also kept for await and count. The lock is needed
        // because background threads print while the test thread reads.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
        // As Android starts lifecycle-process's provider before the first activity.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // setup takes the activity through create, start and resume, so it is current when a
        // launch starts.
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
    }

    /** Stops what the launches left running, so no later test hears them. */
    @After
    public void endGame() throws Exception {
        // Stops every launch's timers and lifecycle observer, including launches that never
        // reached an await.
        for (BlackoutManager manager : started) {
            stopTimers(manager);
            stopTimers(adManager(manager));
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(manager);
        }
        // The answers on their way are let in, so that none reaches the next test.
        RequestQueue queue = VolleyManager.getInstance(activity.get()).getRequestQueue();
        // This reads a private Volley field by name.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        // Waits at most 5000 ms for requests in flight to finish.
        long end = System.currentTimeMillis() + 5000;
        while (!((Set<?>) current.get(queue)).isEmpty() && System.currentTimeMillis() < end) run(20);
        activity.pause().stop().destroy();
        // The next test gets a queue of its own.
        queue.stop();
        // Clearing the private singleton makes the next getInstance build a new queue.
        Field volley = VolleyManager.class.getDeclaredField("instance");
        volley.setAccessible(true);
        volley.set(null, null);
        // Restores the real console, so the next test sets up its own tee.
        System.setOut(console);
    }

    /** The launch's ad manager, which it makes on a background thread. */
    protected AdManager adManager(BlackoutManager manager) throws Exception {
        Field adManager = BlackoutManager.class.getDeclaredField("adManager");
        adManager.setAccessible(true);
        // Waits at most 5000 ms; if the manager is still not made by then, null is returned.
        long end = System.currentTimeMillis() + 5000;
        while (adManager.get(manager) == null && System.currentTimeMillis() < end) Thread.sleep(10);
        return (AdManager) adManager.get(manager);
    }

    private void stopTimers(Object object) throws IllegalAccessException {
        // Accepts null, since adManager can return null.
        if (object == null) return;
        // Only the object's own declared fields are searched, not those of its superclasses.
        for (Field field : object.getClass().getDeclaredFields())
            if (field.getType() == Timer.class) {
                field.setAccessible(true);
                Timer timer = (Timer) field.get(object);
                if (timer != null) timer.cancel();
            }
    }

    /** The game starts the plug-in, as its C# does. */
    protected BlackoutManager launch() {
        BlackoutManager manager = new BlackoutManager();
        started.add(manager);
        return manager;
    }

    /** A launch of an install that has its id from an earlier session. */
    protected BlackoutManager returningLaunch() {
        // commit writes synchronously, so the launch that follows reads these values.
        activity.get().getSharedPreferences("blackout", Context.MODE_PRIVATE).edit()
                .putString("id", "u-1001").putInt("session", 1).putString("last_day", "2026-12-11").commit();
        return launch();
    }

    /** What a notification's custom layout shows: its title and message. */
    protected String shown(Notification notification) {
        View view = notification.contentView.apply(activity.get(), null);
        return text(view, "notif_title") + " / " + text(view, "notif_message");
    }

    private CharSequence text(View view, String name) {
        return ((TextView) view.findViewById(view.getResources().getIdentifier(name, "id", view.getContext().getPackageName()))).getText();
    }

    protected void answer(String path, String body) throws IOException {
        Files.write(new File(answers, path).toPath(), body.getBytes("UTF-8"));
    }

    protected String printed() {
        synchronized (printed) {
            return printed.toString();
        }
    }

    protected int count(String text) {
        // The limit -1 keeps trailing empty strings, so a match at the very end still counts. For
        // example, "ab ab" split on "ab" gives ["", " ", ""], which is 2 matches.
        return printed().split(Pattern.quote(text), -1).length - 1;
    }

    protected void clear() {
        synchronized (printed) {
            printed.reset();
        }
    }

    /** Runs the main looper and the real clock until the run has printed the text. */
    protected void await(String text) throws InterruptedException {
        await(text, 1);
    }

    /** Runs the main looper and the real clock until the run has printed the text so many times. */
    protected void await(String text, int times) throws InterruptedException {
        // Gives up after 40 s, and the error includes everything printed so far.
        long end = System.currentTimeMillis() + 40000;
        while (count(text) < times) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never printed " + times + " times: " + text + "\n" + printed());
            // Idling runs the work posted to the main thread; the sleep lets background threads
            // move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper and the real clock for a while. */
    protected void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
