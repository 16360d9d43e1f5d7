/*
 * Inflates a video player layout into a container found by id, wires its buttons, seek bars and
 * video view listeners, and plays a VideoSource from a local path or a URL. A tap on the stop
 * overlay or the action button calls playOffline or playOnline, which start the loading spinner.
 * onPrepared then sets prepared, hides the overlays and starts a progress refresh every 500 ms
 * through progressHandler. The prepared flag decides whether a tap loads the source or resumes the
 * player, and pausing, completion or dragging the seek bar removes pending refresh messages.
 * setVideoSource must be called first, or the play taps do nothing.
 */
package com.baidu.wifiblecollector.guide.videoview;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.wifiblecollector.R;
import com.baidu.wifiblecollector.net.TimeFormatter;

public class VideoController {

    /**
     * Message code for the progress refresh; the handler ignores any other code.
     */
    private static final int SEEKBAR_UPDATE = 1;

    private Context context;
    private ImageView loadingView;
    private ImageView defaultStop;
    private ImageView defaultBackground;
    private ImageView actionButton;
    private ImageView fullScreenButton;
    private TextView totalTimeText;
    private TextView timeText;
    private SeekBar volumeBar;
    private SeekBar progressBar;
    private CustomVideoView videoView;
    private RelativeLayout container;
    private RelativeLayout bottomPanel;

    private View rootView;
    private ObjectAnimator loadingAnimator;
    /**
     * Captured before rootView is added so that setFullScreen(false) can put the container back to
     * its original size.
     */
    private ViewGroup.LayoutParams originalLayoutParams;

    private VideoSource videoSource;
    private AudioManager audioManager;
    private Handler progressHandler;

    // 是否准备好播放
    private boolean prepared = false;
    // 是否全屏播放
    private boolean fullScreen = false;

    /**
     * parent must hold a view with the given id, and the full-screen button casts context to
     * Activity, so context must be an Activity for that button to work.
     */
    public VideoController(Context context, ViewGroup parent, int id) {
        this.context = context;
        initView(parent, id);
        initHandler();
    }

    /**
     * Both labels stay unchanged until a source has been set, even if the player reports times.
     */
    private void updateTime(int total, int current) {
        if (timeText == null || totalTimeText == null || videoSource == null) {
            return;
        }
        totalTimeText.setText(TimeFormatter.formatTime(total));
        timeText.setText(TimeFormatter.formatTime(current));
    }

    private void initView(ViewGroup parent, int id) {
        container = parent.findViewById(id);
        // 在全屏播放的时候使用,还原用
        originalLayoutParams = container.getLayoutParams();

        if (rootView == null) {
            rootView = View.inflate(context, R.layout.layout_video_view, null);
        }
        bottomPanel = rootView.findViewById(R.id.bottom_panel);
        videoView = rootView.findViewById(R.id.video_view);
        progressBar = rootView.findViewById(R.id.video_progress_bar);
        volumeBar = rootView.findViewById(R.id.video_volume_progress);
        timeText = rootView.findViewById(R.id.video_time);
        totalTimeText = rootView.findViewById(R.id.video_total_time);
        fullScreenButton = rootView.findViewById(R.id.video_full_screen);
        actionButton = rootView.findViewById(R.id.video_actions);
        loadingView = rootView.findViewById(R.id.loading_view);
        defaultBackground = rootView.findViewById(R.id.default_background_image);
        defaultStop = rootView.findViewById(R.id.default_stop_image);
        // The setup calls below need every view lookup above to be done first, since each one
        // registers listeners on those views.
        container.addView(rootView);
        setupStopListener();
        setupProgressBar();
        setupActionButton();
        setupVolumeBar();
        setupFullScreenButton();
        setupVideoListeners();
    }

    @SuppressLint("HandlerLeak")
    private void initHandler() {
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // controller must be created on a thread that has one, normally the main thread. Each
        // refresh re-posts itself after 500 ms, so the chain runs until
        // removeMessages(SEEKBAR_UPDATE) clears it.
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what != SEEKBAR_UPDATE) {
                    return;
                }
                if (videoView == null || progressBar == null) {
                    return;
                }
                int current = videoView.getCurrentPosition();
                int total = videoView.getDuration();
                updateTime(total, current);
                // The bar's max is the duration in milliseconds, so progress and seekTo share
                // units; for example, a duration of 60000 and a position of 30000 fill half the
                // bar.
                progressBar.setMax(total);
                progressBar.setProgress(current);
                progressHandler.sendEmptyMessageDelayed(SEEKBAR_UPDATE, 500);
            }
        };
    }

    private void setupVideoListeners() {
        // 完成播放
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (actionButton != null) {
                    actionButton.setImageResource(R.drawable.icon_video_stop);
                }
                // On completion the panel is shown again and the refresh chain stops, because the
                // position no longer moves.
                bottomPanel.setVisibility(View.VISIBLE);
                progressHandler.removeMessages(SEEKBAR_UPDATE);
            }
        });

        // 错误提示
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (loadingView == null) {
                    return false;
                }
                // The spinner's image is swapped for an error icon; its rotation animator is not
                // cancelled here.
                loadingView.setImageResource(R.drawable.icon_video_error);
                return false;
            }
        });

        // 准备完成,可以播放
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The panel is shown while loading and is hidden 2000 ms after preparation.
                hideBottomPanelDelayed();
                prepared = true;
                defaultBackground.setVisibility(View.GONE);
                defaultStop.setVisibility(View.GONE);
                if (loadingView != null) {
                    // loadingAnimator is non-null here because both play methods start the
                    // animation whenever loadingView exists, and preparation only follows a play
                    // call.
                    loadingAnimator.cancel();
                    loadingView.setVisibility(View.GONE);
                }
                if (actionButton != null) {
                    actionButton.setImageResource(R.drawable.icon_video_start);
                }

                // Fills the time labels at once; the seek bar's max and progress are first set by
                // the handler 500 ms later.
                int current = mp.getCurrentPosition();
                int total = mp.getDuration();
                updateTime(total, current);

                progressHandler.sendEmptyMessageDelayed(SEEKBAR_UPDATE, 500);
            }
        });

        // 点击视频区域,显示或隐藏操作面板
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only toggles between VISIBLE and INVISIBLE, so a panel that is GONE stays GONE.
                int visibility = bottomPanel.getVisibility();
                if (visibility == View.INVISIBLE) {
                    bottomPanel.setVisibility(View.VISIBLE);
                } else if (bottomPanel.getVisibility() == View.VISIBLE) {
                    bottomPanel.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void setupStopListener() {
        defaultStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView == null || videoSource == null) {
                    return;
                }
                defaultStop.setVisibility(View.GONE);
                // Once prepared, resumes the existing player and its progress refresh instead of
                // setting the source again.
                if (prepared) {
                    resume();
                    progressHandler.sendEmptyMessageDelayed(SEEKBAR_UPDATE, 500);
                    actionButton.setImageResource(R.drawable.icon_video_start);
                    return;
                }
                // A source whose type is null matches neither branch, and nothing is played.
                if (videoSource.getType() == VideoSource.SourceType.OFFLINE) {
                    playOffline();
                } else if (videoSource.getType() == VideoSource.SourceType.ONLINE) {
                    playOnline();
                }
            }
        });
    }

    private void setupProgressBar() {
        if (progressBar == null) {
            return;
        }
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds because the handler sets max to the duration.
                // start() follows seekTo, so releasing the thumb also resumes a paused video.
                int pos = seekBar.getProgress();
                if (videoView != null) {
                    videoView.seekTo(pos);
                    videoView.start();
                    if (actionButton != null) {
                        actionButton.setImageResource(R.drawable.icon_video_start);
                    }
                }
                progressHandler.sendEmptyMessageDelayed(SEEKBAR_UPDATE, 500);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the refresh while the user drags, so the handler does not move the thumb
                // back under the finger.
                progressHandler.removeMessages(SEEKBAR_UPDATE);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The duration comes from the source, not from the player. When the source reports
                // 0, the labels are not updated during a drag.
                if (videoSource == null || videoSource.getDuration() == 0) {
                    return;
                }
                int total = (int) videoSource.getDuration();
                updateTime(total, progress);
            }
        });
    }

    private void setupActionButton() {
        if (actionButton == null) {
            return;
        }
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before preparation, a tap loads the source and shows the playing icon right
                // away, before the player is ready.
                if (prepared == false) {
                    // 还没有准备完毕，默认要开始播放
                    if (videoView == null || videoSource == null) {
                        return;
                    }
                    defaultStop.setVisibility(View.GONE);
                    if (videoSource.getType() == VideoSource.SourceType.OFFLINE) {
                        playOffline();
                    } else if (videoSource.getType() == VideoSource.SourceType.ONLINE) {
                        playOnline();
                    }
                    actionButton.setImageResource(R.drawable.icon_video_start);
                    return;
                }
                // After preparation the button toggles between pause and play, and it stops or
                // restarts the refresh chain to match.
                if (videoView.isPlaying()) {
                    actionButton.setImageResource(R.drawable.icon_video_stop);
                    defaultStop.setVisibility(View.VISIBLE);
                    videoView.pause();
                    progressHandler.removeMessages(SEEKBAR_UPDATE);
                } else {
                    actionButton.setImageResource(R.drawable.icon_video_start);
                    defaultStop.setVisibility(View.GONE);
                    videoView.start();
                    progressHandler.sendEmptyMessageDelayed(SEEKBAR_UPDATE, 500);
                }
                int current = videoView.getCurrentPosition();
                int total = videoView.getDuration();
                updateTime(total, current);
                progressBar.setMax(total);
                // A position at or past the end, such as 60000 of 60000 after completion, puts the
                // bar back to 0.
                if (current >= total) {
                    progressBar.setProgress(0);
                } else {
                    progressBar.setProgress(current);
                }
            }
        });
    }

    private void setupVolumeBar() {
        if (volumeBar == null) {
            return;
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The bar's range is the music stream's own volume scale, so its progress can be passed
        // straight to setStreamVolume.
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The listener is attached after the initial setProgress, so setting up the bar does not
        // write the volume back.
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Flags of 0 change the volume without showing the system volume UI. Programmatic
                // progress changes also land here.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });
    }

    private void setupFullScreenButton() {
        if (fullScreenButton == null) {
            return;
        }
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context == null) {
                    return;
                }
                // The button never changes fullScreen itself; it only requests an orientation and
                // swaps its icon. It returns to portrait only when fullScreen is set and the
                // device is landscape; otherwise it requests landscape.
                if (fullScreen && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    if (fullScreenButton == null) {
                        return;
                    }
                    fullScreenButton.setImageResource(R.drawable.icon_video_full_screen);
                } else {
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    if (fullScreenButton == null) {
                        return;
                    }
                    fullScreenButton.setImageResource(R.drawable.icon_video_no_full_screen);
                }
            }
        });
    }

    private void startLoadingAnimation() {
        // Rotates 0 to 360 to 0 degrees every 1000 ms and repeats until onPrepared cancels it. An
        // earlier one, from a second tap before preparation, is cancelled first.
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
        // The keyframes turn the view through a full rotation and back within each cycle.
        loadingAnimator = ObjectAnimator.ofFloat(loadingView, "rotation", 0, 360, 0);
        loadingAnimator.setDuration(1000);
        loadingAnimator.setRepeatMode(ObjectAnimator.RESTART);
        loadingAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        loadingAnimator.setInterpolator(new LoadingInterpolator());
        loadingAnimator.start();
    }

    private void hideBottomPanelDelayed() {
        // The Runnable is not kept, so each call hides the panel 2000 ms later whatever the user
        // taps in between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bottomPanel.setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }

    private class LoadingInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float param) {
            // Returns the elapsed fraction plus 30, so the result lies outside the 0 to 1 range.
            return param + 30;
        }
    }

    /**
     * Loads the source's URL and starts it. Completion of loading is reported through the
     * onPrepared listener set in setupVideoListeners.
     */
    public void playOnline() {
        if (videoView == null || videoSource == null) {
            return;
        }
        videoView.setVideoURI(Uri.parse(videoSource.getUrl()));
        videoView.start();
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            startLoadingAnimation();
        }
    }

    /**
     * Only stores the source; playback waits for a tap on the stop overlay or the action button.
     */
    public void setVideoSource(VideoSource videoSource) {
        this.videoSource = videoSource;
    }

    /**
     * The rules below only take effect when the container's parent is a RelativeLayout; matching
     * the parent and aligning all four edges make the container fill it.
     */
    public void setFullScreen(boolean fullScreen) {
        if (rootView == null) {
            return;
        }
        this.fullScreen = fullScreen;
        if (fullScreen) { // 全屏播放
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            container.setLayoutParams(params);
        } else { // 小屏播放
            // Restores the parameters captured in initView, so the container returns to its first
            // layout.
            container.setLayoutParams(originalLayoutParams);
        }
    }

    public void playOffline() {
        if (videoView == null || videoSource == null) {
            return;
        }
        // Uses the local path, not the URL; the path is passed to setVideoPath without any check.
        videoView.setVideoPath(videoSource.getPath());
        videoView.start();
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            startLoadingAnimation();
        }
    }

    /**
     * Starts the player without any null check; videoView is set once in initView.
     */
    public void resume() {
        videoView.start();
    }

}
