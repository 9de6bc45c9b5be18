/*
 * Runs each test class on Robolectric with one StubBackend started per class and shared through a
 * static field. Before each test it fetches the application and clears the backend's records. It
 * also sets the SDKs' static singleton fields to null by reflection and empties AdView's live set.
 * The network present at setup is remembered so setOnline can remove and restore it. idleUntil
 * lets tests wait on asynchronous work while the main looper keeps running.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stub.StubBackend;

/** Robolectric as the phone, the stub backend as the servers; each test starts with the SDKs' singletons cleared. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class HostTestCase {

    protected static StubBackend backend;
    protected Application app;
    private android.net.NetworkInfo network;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = StubBackend.start();
    }

    @Before
    public void resetSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend.clearRecords();
        // Captured before any test can go offline, so setOnline(true) restores this original info.
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        clear("com.rensaria.adserver.beablooads.factory.Factory", "wsManager", "dataManager", "cacheManager", "fileManager");
        clear("com.rensaria.adserver.beablooads.managers.DataManager", "db");
        clear("com.rensaria.beacons.managers.DataManager", "db");
        clear("com.rensaria.beacons.factory.Factory", "wsManager", "prefsManager", "dataManager", "fileManager", "trackerManager");
        clear("com.rensaria.pushnotifications.factory.Factory", "wsManager", "preferencesManager", "dataManager");
        // liveAds is a static Set emptied in place, so whatever already references that set keeps
        // the same object.
        Field liveAds = Class.forName("com.rensaria.adserver.beablooads.views.AdView").getDeclaredField("liveAds");
        liveAds.setAccessible(true);
        ((java.util.Set<?>) liveAds.get(null)).clear();
    }

    private static void clear(String className, String... fields) throws Exception {
        for (String name : fields) {
            // Each name must be a declared field of that class, or NoSuchFieldException fails the
            // setup.
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            // Setting with a null target works only for static fields; an instance field would
            // throw.
            field.set(null, null);
        }
    }

    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection.
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /** Runs the main looper and waits until the condition holds, as the phone would while the app's threads work. */
    protected static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The condition is checked right after each idle, so one already true returns without
            // sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The deadline is checked only after a failed check, so the last check may fall
            // slightly past the timeout.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false instead of throwing, leaving the caller's
                // assertion to fail.
                return false;
            }
        }
    }
}
