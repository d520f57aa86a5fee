package no.prinerix;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.prinerix.ui.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (README): the launcher activity under Robolectric, against the server
 * that -Dprinerix.api.url names. Prints the screen's texts and writes target/landing.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {

    @Test
    public void startLauncher() throws Exception {
        AppHost.bindApiSpiceService();
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();

        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen texts: " + texts);
        AppHost.screenshot(activity, new File("target/landing.png"));
    }
}
