package no.prinerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import java.util.concurrent.Callable;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.ApiSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import retrofit.mime.MultipartTypedOutput;

import stubs.backend.BackendStub;

/**
 * The host's part that Android does and Robolectric doesn't: binding ApiSpiceService for the app's
 * SpiceManagers, waiting on the main looper while a request runs on the service's threads, and
 * pointing the app at the backend stand-in.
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

    /** Starts a fresh backend stand-in on a free port and points the app at it. */
    public static BackendStub startBackend() throws Exception {
        BackendStub backend = BackendStub.start(0);
        System.setProperty("prinerix.api.url", backend.url());
        return backend;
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

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Collects the texts of the shown TextViews (buttons included) under view. */
    public static void visibleTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Sends one request to the backend stand-in as its HTTP client and answers the body. */
    public static String call(String method, String path, String token, String mimeType, byte[] body)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getProperty("prinerix.api.url") + path.substring(1)).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            connection.setRequestProperty("Authorization", "Token token=" + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", mimeType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    /** A user who signed up at the backend earlier (password "secret1"), not yet logged in here. */
    public static User signUp(String email, String firstName) throws Exception {
        String json = "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret1\",\"first_name\":\""
                + firstName + "\",\"last_name\":\"Hansen\",\"country_id\":\"NO\",\"currency_code\":\"NOK\"}}";
        return new Gson().fromJson(call("POST", "/api/users.json", null, "application/json",
                json.getBytes(StandardCharsets.UTF_8)), User.class);
    }

    /** Signs a user up and keeps it as the app's logged-in user, as a finished login leaves it. */
    public static User logIn(String email, String firstName) throws Exception {
        User user = signUp(email, firstName);
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), user);
        return LoginManager.getUser();
    }

    /** Creates a place at the backend from the app's own multipart form of it. */
    public static ParkingPlace createPlace(String token, ParkingPlace place) throws Exception {
        MultipartTypedOutput output = place.prepareTypedOutput(null);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        output.writeTo(body);
        return new Gson().fromJson(call("POST", "/api/parking_places.json", token, output.mimeType(),
                body.toByteArray()), ParkingPlace.class);
    }

    /** Creates a time slot (epoch seconds) on the owner's place at the backend. */
    public static void createSlot(String token, long placeId, long startAt, long endAt, float price)
            throws Exception {
        TimeSlot slot = new TimeSlot();
        slot.setStartAt(startAt);
        slot.setEndAt(endAt);
        slot.setPrice(price);
        call("POST", "/api/parking_places/" + placeId + "/time_slots.json", token, "application/json",
                new Gson().toJson(slot).getBytes(StandardCharsets.UTF_8));
    }
}
