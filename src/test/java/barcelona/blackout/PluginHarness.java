package barcelona.blackout;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import backend.StudioBackend;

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
import java.util.Timer;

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
    public static final String END_POINT = "http://127.0.0.1:47321/";
    private static HttpServer backend;
    protected static File answers;

    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    protected ActivityController<MessagingUnityPlayerActivity> activity;
    protected final java.util.List<Object> started = new java.util.ArrayList<Object>();

    @Before
    public void startGame() throws IOException {
        if (backend == null) {
            answers = Files.createTempDirectory("answers").toFile();
            backend = StudioBackend.start(47321, answers);
        }
        for (File answer : new File("stubs/backend/answers").listFiles())
            Files.copy(answer.toPath(), new File(answers, answer.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("blackout.endPoint", END_POINT);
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
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup();
    }

    /** Stops the timers that the objects under test left running, so no later test hears them. */
    @After
    public void endGame() throws IllegalAccessException {
        for (Object object : started)
            for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
                for (Field field : type.getDeclaredFields())
                    if (field.getType() == Timer.class) {
                        field.setAccessible(true);
                        Timer timer = (Timer) field.get(object);
                        if (timer != null) timer.cancel();
                    }
        activity.pause().stop().destroy();
        System.setOut(console);
    }

    protected void answer(String path, String body) throws IOException {
        Files.write(new File(answers, path).toPath(), body.getBytes("UTF-8"));
    }

    protected String printed() {
        synchronized (printed) {
            return printed.toString();
        }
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
        long end = System.currentTimeMillis() + 40000;
        while (printed().split(java.util.regex.Pattern.quote(text), -1).length <= times) {
            if (System.currentTimeMillis() > end) throw new AssertionError("never printed " + times + " times: " + text + "\n" + printed());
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
