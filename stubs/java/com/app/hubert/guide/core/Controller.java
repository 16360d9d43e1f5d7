// Stand-in for the NewbieGuide library's Controller, which no registry serves: shows a guide's
// pages one after another over the activity's content, dimmed behind each page, a tap moving on
// to the next page; the overlay is gone after the last page. A labelled guide is shown once
// unless alwaysShow is set.
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.hubert.guide.listener.OnLayoutInflatedListener;
import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

public class Controller {
    private static final String PREFS_NAME = "NewbieGuide";

    private final Activity activity;
    private final String label;
    private final boolean alwaysShow;
    private final List<GuidePage> pages;
    private ViewGroup content;
    private View current;
    private int index;

    Controller(Activity activity, String label, boolean alwaysShow, List<GuidePage> pages) {
        this.activity = activity;
        this.label = label;
        this.alwaysShow = alwaysShow;
        this.pages = new ArrayList<GuidePage>(pages);
    }

    void show() {
        SharedPreferences sp = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!alwaysShow && sp.getBoolean(label, false)) {
            return;
        }
        sp.edit().putBoolean(label, true).apply();
        if (pages.isEmpty()) {
            return;
        }
        content = activity.findViewById(android.R.id.content);
        index = 0;
        showPage();
    }

    private void showPage() {
        GuidePage page = pages.get(index);
        View.OnClickListener next = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNext();
            }
        };
        current = LayoutInflater.from(activity).inflate(page.getLayoutResId(), content, false);
        current.setBackgroundColor(0xB3000000); // dims the screen behind the page's light text
        current.setClickable(true);
        current.setOnClickListener(next);
        for (int id : page.getClickToNextIds()) {
            View child = current.findViewById(id);
            if (child != null) {
                child.setOnClickListener(next);
            }
        }
        // Covers the whole content, so a tap anywhere moves on.
        content.addView(current, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        OnLayoutInflatedListener listener = page.getOnLayoutInflatedListener();
        if (listener != null) {
            listener.onLayoutInflated(current, this);
        }
    }

    private void showNext() {
        content.removeView(current);
        current = null;
        index++;
        if (index < pages.size()) {
            showPage();
        }
    }
}
