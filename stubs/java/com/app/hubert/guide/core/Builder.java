// Stand-in for the NewbieGuide library's Builder, which no registry serves: collects the pages
// and settings of a guide and shows it.
package com.app.hubert.guide.core;

import android.app.Activity;

import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public class Builder {
    private final Activity activity;
    private final List<GuidePage> pages = new ArrayList<GuidePage>();
    private String label = "";
    private boolean alwaysShow;

    public Builder(Activity activity) {
        this.activity = activity;
    }

    /** Names the guide, so that it is shown only once unless alwaysShow is set. */
    public Builder setLabel(String label) {
        this.label = label;
        return this;
    }

    public Builder alwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    public Builder addGuidePage(GuidePage page) {
        pages.add(page);
        return this;
    }

    /**
     * Returns nothing and allows no label; NewbieGuide's show() returns the Controller and throws
     * without one.
     */
    public void show() {
        new Controller(activity, label, alwaysShow, pages).show();
    }
}
