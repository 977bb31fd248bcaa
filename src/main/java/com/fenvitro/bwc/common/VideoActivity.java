/*
 * Full-screen video player. It drops the window title and action bar, attaches a MediaController,
 * and starts playing the URI in the "path" extra as soon as the activity is created.
 */
package com.fenvitro.bwc.common;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fenvitro.bwc.R;
import com.fenvitro.bwc.main.BaseActivity;

// 播放视频
public class VideoActivity extends BaseActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature has to be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        isShowActionBar(false);
        videoView = (VideoView) findViewById(R.id.videoview);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showToast("播放失败");
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own and only the toast appears.
                return true;
            }
        });

        // Without extras nothing is loaded and the screen stays blank.
        if (getIntent().getExtras() != null) {
            videoView.setVideoURI(Uri.parse(getIntent().getExtras().getString("path")));
            videoView.start();
        }
    }
}
