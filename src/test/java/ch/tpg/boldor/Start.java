package ch.tpg.boldor;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here: MainActivity under Robolectric, its host on this machine, with the
 * keystore and server stand-ins and a custom-tab browser. Prints the plugins that the bridge
 * loaded. Run by `mvn test-compile exec:exec@start` (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        try (AppHarness app = new AppHarness()) {
            System.out.println("Started " + app.activity.getClass().getName()
                    + " with the bridge at " + app.activity.getBridge().getLocalUrl());
            for (String name : new String[] {"OpenMarket", "Swisspass", "FirebaseAnalytics"}) {
                PluginHandle plugin = app.activity.getBridge().getPlugin(name);
                System.out.println("Loaded plugin " + name + ": "
                        + (plugin == null ? "MISSING" : plugin.getInstance().getClass().getName()));
            }
        }
    }
}
