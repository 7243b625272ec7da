package barcelona.blackout.android;

import static org.junit.Assert.assertEquals;

import barcelona.blackout.PluginHarness;

import org.junit.Test;

public class BlackoutManagerTest extends PluginHarness {
    @Test
    public void firstLaunchGetsAnId() throws Exception {
        BlackoutManager manager = new BlackoutManager();
        started.add(manager);
        await("[backend] /newuser");
        await("[backend] /fcm");
        assertEquals("u-1001", manager.sharedPreferences.getString("id", ""));
    }
}
