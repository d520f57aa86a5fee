/*
 * Checks the launcher under Robolectric against a BackendStub: the app's launch intent resolves to
 * LandingActivity with its login, sign-up and Facebook buttons shown, and starting the landing
 * screen fills the country and currency tables through the app's content provider. setUp starts
 * the stub and binds ApiSpiceService before any activity is built; tearDown stops the stub.
 */
package no.prinerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;

import no.prinerix.data.PrineRixProvider;
import no.prinerix.ui.LandingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    private BackendStub mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void launcherShowsLoginAndSignUp() {
        // The package manager answers from the manifest's launcher entry, so this checks the
        // manifest, not just the class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("no.prinerix");
        assertEquals(LandingActivity.class.getName(), launch.getComponent().getClassName());

        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sign_up).getVisibility());
        // isShown is used because it also requires every ancestor to be visible, not only the
        // button itself.
        assertTrue(activity.findViewById(R.id.btn_login_facebook).isShown());
    }

    @Test
    public void launcherFillsCountriesAndCurrenciesFromBackend() throws Exception {
        // The activity is not kept; its requests go on in the bound service.
        Robolectric.buildActivity(LandingActivity.class).setup();
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // Waits for five currency rows; the country table is then read once without waiting, so
        // the test relies on countries being written no later than currencies.
        AppHost.waitFor(() -> count(resolver, "currency") == 5);

        assertEquals(4, count(resolver, "countries"));
        try (Cursor c = resolver.query(PrineRixProvider.contentUri("countries"), null,
                "iso_id = ?", new String[] {"NO"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Norway", c.getString(c.getColumnIndexOrThrow("name")));
        }
    }

    private static int count(ContentResolver resolver, String table) {
        // With no selection the cursor holds every row; try-with-resources closes it after
        // counting.
        try (Cursor c = resolver.query(PrineRixProvider.contentUri(table), null, null, null, null)) {
            return c.getCount();
        }
    }
}
