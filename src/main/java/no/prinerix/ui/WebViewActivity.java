/*
 * Loads the policy page bundled in the app's assets into the layout's WebView.
 */
package no.prinerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;

import no.prinerix.R;

/**
 * Shows the policy page bundled in the assets.
 */
public class WebViewActivity extends ActionBarActivity {

    private static final String POLICY_URL = "file:///android_asset/policy.html";

    public static void start(Context context) {
        context.startActivity(new Intent(context, WebViewActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        ((WebView) findViewById(R.id.web_view)).loadUrl(POLICY_URL);
    }
}
