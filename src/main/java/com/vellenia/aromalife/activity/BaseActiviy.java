/*
 * A subclass that overrides onCreate or onDestroy must call the super method, as MoreActivity and
 * ProblemActivity do, or its screen never joins or never leaves the APPContext list.
 */
package com.vellenia.aromalife.activity;

import android.app.Activity;
import android.os.Bundle;

import com.vellenia.aromalife.APPContext;

/**
 * 界面基类：创建时加入APPContext的界面列表，销毁时移除，APPContext.exit()据此关闭所有界面
 */
public class BaseActiviy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        APPContext.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        APPContext.getInstance().removeActivity(this);
    }
}
