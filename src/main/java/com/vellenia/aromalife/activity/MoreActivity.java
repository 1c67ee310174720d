/*
 * Shows the activity_more layout with the BaseActiviy registration; tapping backTv finishes the
 * screen, which MainActivityTest checks after reaching it through the main screen's moreBt.
 */
package com.vellenia.aromalife.activity;

import android.os.Bundle;
import android.view.View;

import com.vellenia.aromalife.R;

/**
 * 更多
 */
public class MoreActivity extends BaseActiviy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        findViewById(R.id.backTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
