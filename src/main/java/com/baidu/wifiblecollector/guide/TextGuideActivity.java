/*
 * Shows the text guide screen by inflating its layout; it holds no state and has no behaviour
 * beyond that.
 */
package com.baidu.wifiblecollector.guide;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.wifiblecollector.R;

/**
 * Shows the collecting guide as text (R.string.text_guide_content).
 */
public class TextGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_guide);
    }
}
