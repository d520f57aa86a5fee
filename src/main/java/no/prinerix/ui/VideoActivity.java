package no.prinerix.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import no.prinerix.R;

/**
 * Plays the promo video from res/raw/promo with the standard media controls.
 */
public class VideoActivity extends ActionBarActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, VideoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        // Looked up by name, so the view stays empty when no promo file is bundled.
        if (getResources().getIdentifier("promo", "raw", getPackageName()) != 0) {
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/promo"));
            videoView.start();
        }
    }
}
