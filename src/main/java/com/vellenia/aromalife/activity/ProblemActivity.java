/*
 * Shows the activity_problem layout with the BaseActiviy registration; tapping backTv finishes it,
 * and BleSearchActivityTest reaches it through the search screen's problemBt after a scan times
 * out.
 */
package com.vellenia.aromalife.activity;

import android.os.Bundle;
import android.view.View;

import com.vellenia.aromalife.R;

/**
 * 常见问题
 */
public class ProblemActivity extends BaseActiviy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);
        findViewById(R.id.backTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
