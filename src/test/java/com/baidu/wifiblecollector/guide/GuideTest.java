/*
 * Tests the list screen's guide panel and the video guide's player controls. A StubServer runs
 * around each test because the list screen contacts it on start, and the guide video URL comes
 * from ServerUrls. The video test walks one activity through a fixed sequence: play before
 * prepare, prepared, pause and resume, resume from the centre image, seek, volume, full screen
 * both ways, then error. Each step starts from the state the previous one left.
 */
package com.baidu.wifiblecollector.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.wifiblecollector.MarketListActivity;
import com.baidu.wifiblecollector.R;
import com.baidu.wifiblecollector.TestServer;
import com.baidu.wifiblecollector.url.ServerUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import stubs.server.StubServer;

/** The guide panel of the list screen and the video guide's controls. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    /**
     * Started before and stopped after every test, so no ports or stored state carry over.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // the list screen checks for an update on start
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void guidePanelOpensBothGuidesAndCloses() {
        // setup() drives the activity through create, start and resume, so the start-time update
        // check reaches the server.
        MarketListActivity list = Robolectric.buildActivity(MarketListActivity.class).setup().get();
        list.findViewById(R.id.guide_video).performClick();
        // getNextStartedActivity removes the intent it returns, so the second click is checked
        // against its own intent.
        Intent video = shadowOf(list).getNextStartedActivity();
        assertEquals(VideoGuideActivity.class.getName(), video.getComponent().getClassName());

        list.findViewById(R.id.guide_text).performClick();
        Intent text = shadowOf(list).getNextStartedActivity();
        assertEquals(TextGuideActivity.class.getName(), text.getComponent().getClassName());
        // The text guide is built from the very intent the list screen started.
        TextGuideActivity guide = Robolectric.buildActivity(TextGuideActivity.class, text).setup().get();
        assertEquals(guide.getString(R.string.text_guide_content),
                ((TextView) guide.findViewById(R.id.text_guide)).getText().toString());

        list.findViewById(R.id.guide_close).performClick();
        // Closing hides the panel with GONE, so it takes no layout space.
        assertEquals(View.GONE, list.findViewById(R.id.guide_panel).getVisibility());
    }

    @Test
    public void videoControlsPlayPauseSeekVolumeFullScreenAndError() throws Exception {
        // An empty intent is enough: the video URL comes from ServerUrls, not from extras.
        ActivityController<VideoGuideActivity> controller =
                Robolectric.buildActivity(VideoGuideActivity.class, new Intent()).setup();
        VideoGuideActivity activity = controller.get();
        ViewGroup container = activity.findViewById(R.id.video_container);
        VideoView video = container.findViewById(R.id.video_view);
        ShadowVideoView shadowVideo = shadowOf(video);
        ImageView action = activity.findViewById(R.id.video_actions);
        ImageView loading = activity.findViewById(R.id.loading_view);

        // play before prepared: the stand-in's guide video, loading shown
        action.performClick();
        assertEquals(ServerUrls.guideVideoUrl, shadowVideo.getVideoURIString());
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // ShadowVideoView never prepares by itself. The test sets a 10 s duration and registers
        // media info for the URL (10000 ms long, 0 ms preparation delay). It then calls the
        // prepared listener by hand with a player on that URL.
        shadowVideo.setDuration(10000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ServerUrls.guideVideoUrl),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(ServerUrls.guideVideoUrl);
        shadowVideo.getOnPreparedListener().onPrepared(player);
        assertEquals(View.GONE, loading.getVisibility());

        // pause, then play again
        action.performClick();
        assertFalse(video.isPlaying());
        // Paused shows icon_video_stop and the centre default_stop_image; playing shows
        // icon_video_start.
        assertEquals(R.drawable.icon_video_stop, iconOf(action));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.default_stop_image).getVisibility());
        action.performClick();
        assertTrue(video.isPlaying());
        assertEquals(R.drawable.icon_video_start, iconOf(action));

        // pause, then play again from the centre image: the progress refresh runs again
        action.performClick();
        // The seek to 7 s happens while paused. After resuming from the centre image, 500 ms of
        // looper time lets the progress refresh run and copy 7000 into the bar.
        video.seekTo(7000);
        activity.findViewById(R.id.default_stop_image).performClick();
        assertTrue(video.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(7000, ((SeekBar) activity.findViewById(R.id.video_progress_bar)).getProgress());

        // seek: the thumb dropped at 4 s
        SeekBar progress = activity.findViewById(R.id.video_progress_bar);
        progress.setProgress(4000);
        // setProgress from code is not a user drag, so onStopTrackingTouch is called by hand; that
        // is what makes the activity seek the video to 4000.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        assertEquals(4000, video.getCurrentPosition());

        // volume
        ((SeekBar) activity.findViewById(R.id.video_volume_progress)).setProgress(3);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // full screen: landscape requested, the container fills the screen, and back
        ImageView full = activity.findViewById(R.id.video_full_screen);
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(R.drawable.icon_video_no_full_screen, iconOf(full));
        // Requesting an orientation does not change the configuration here. Setting qualifiers and
        // calling configurationChange stands in for the rotation the activity reacts to.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        full.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(R.drawable.icon_video_full_screen, iconOf(full));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        // Back in portrait, the container height is no longer MATCH_PARENT.
        assertFalse(container.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT);

        // the player reports an error: error icon
        shadowVideo.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(R.drawable.icon_video_error, iconOf(loading));
    }

    private static int iconOf(ImageView view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icons are
        // compared as ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
