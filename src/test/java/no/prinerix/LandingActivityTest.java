package no.prinerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import no.prinerix.ui.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Test
    public void launcherShowsLoginAndSignUp() {
        AppHost.bindApiSpiceService();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("no.prinerix");
        assertEquals(LandingActivity.class.getName(), launch.getComponent().getClassName());

        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_sign_up).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_login_facebook).isShown());
    }
}
