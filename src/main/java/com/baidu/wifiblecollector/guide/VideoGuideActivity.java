/*
 * Builds the video guide screen. It inflates the layout, hands the root view and the container id
 * to a VideoController, and points the controller at the online guide address from ServerUrls. The
 * controller's full-screen state follows the device orientation, both at creation and on every
 * configuration change.
 */
package com.baidu.wifiblecollector.guide;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.baidu.wifiblecollector.R;
import com.baidu.wifiblecollector.guide.videoview.VideoController;
import com.baidu.wifiblecollector.guide.videoview.VideoSource;
import com.baidu.wifiblecollector.url.ServerUrls;

/**
 * Plays the online guide video. The controller's own buttons start, pause, seek, change volume
 * and switch to full screen.
 */
public class VideoGuideActivity extends Activity {

    private VideoController videoController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_guide);

        ViewGroup root = findViewById(R.id.video_guide_root);
        videoController = new VideoController(this, root, R.id.video_container);

        VideoSource videoSource = new VideoSource();
        videoSource.setType(VideoSource.SourceType.ONLINE);
        videoSource.setUrl(ServerUrls.guideVideoUrl);
        videoController.setVideoSource(videoSource);

        // 全屏按钮切换横屏后若页面重建，按当前方向恢复全屏状态
        videoController.setFullScreen(isLandscape(getResources().getConfiguration()));
    }

    /**
     * Called instead of recreating the screen when the manifest declares orientation changes for
     * this activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape turns full screen on and portrait turns it off, so rotating the device changes
        // the same state as the controller's button.
        videoController.setFullScreen(isLandscape(newConfig));
    }

    private boolean isLandscape(Configuration config) {
        // Any orientation other than landscape, including an undefined one, counts as not full
        // screen.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
