/*
 * Full-screen tutorial player: the video comes from a raw resource and plays once, and both ways
 * of leaving simply finish the activity.
 */
package com.sellevia.hypnosisandroid.feature;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.sellevia.hypnosis.feature.R;

/**
 * Plays the tutorial video; closes on the close button or when the video ends.
 */
public class TutorialActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        VideoView videoView = findViewById(R.id.video_tutorial);
        ImageButton ibClose = findViewById(R.id.ib_close_tutorial);

        ibClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        // Builds an android.resource URI from the package name and the raw resource id, so
        // VideoView reads the video straight from the app's resources.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial));
        // Playback starts as soon as the activity is created, with no user action.
        videoView.start();
    }
}
