// Stand-in for the NewbieGuide library's GuidePage, which no registry serves: one page of a
// guide, a layout shown over the activity. Highlights are accepted but not drawn.
package com.app.hubert.guide.model;

import android.graphics.RectF;
import android.view.View;

import com.app.hubert.guide.listener.OnLayoutInflatedListener;

public class GuidePage {
    private int layoutResId;
    private int[] clickToNextIds = new int[0];
    private OnLayoutInflatedListener onLayoutInflatedListener;

    public static GuidePage newInstance() {
        return new GuidePage();
    }

    public GuidePage addHighLight(View view) {
        return this;
    }

    public GuidePage addHighLight(RectF rect) {
        return this;
    }

    /** The page's layout, and ids of views in it that move on to the next page when tapped. */
    public GuidePage setLayoutRes(int layoutResId, int... clickToNextIds) {
        this.layoutResId = layoutResId;
        this.clickToNextIds = clickToNextIds;
        return this;
    }

    public GuidePage setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.onLayoutInflatedListener = listener;
        return this;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    public int[] getClickToNextIds() {
        return clickToNextIds;
    }

    public OnLayoutInflatedListener getOnLayoutInflatedListener() {
        return onLayoutInflatedListener;
    }
}
