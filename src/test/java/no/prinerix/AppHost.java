package no.prinerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.concurrent.Callable;

import no.prinerix.network.ApiSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part that Android does and Robolectric doesn't: binding ApiSpiceService for the app's
 * SpiceManagers, and waiting on the main looper while a request runs on the service's threads.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void bindApiSpiceService() {
        Application app = RuntimeEnvironment.getApplication();
        ApiSpiceService service = Robolectric.setupService(ApiSpiceService.class);
        Intent intent = new Intent(app, ApiSpiceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ApiSpiceService.class), service.onBind(intent));
    }

    /** Runs the main looper until the condition holds; fails after 15 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
