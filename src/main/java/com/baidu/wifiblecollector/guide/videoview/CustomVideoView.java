/*
 * A VideoView with no behaviour of its own; its three constructors pass straight to VideoView, so
 * it can be created in code or inflated from XML with attributes and a style.
 */
package com.baidu.wifiblecollector.guide.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The VideoView that layout_video_view holds and VideoController drives.
 */
public class CustomVideoView extends VideoView {

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
