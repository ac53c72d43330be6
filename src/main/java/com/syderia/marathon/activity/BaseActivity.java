/*
 * Takes the shared application object before the layout is set, so each subclass's init steps can
 * use its user, device and server calls. Navigation helpers start screens of this app with no
 * extras.
 */
package com.syderia.marathon.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.syderia.aliwearapp.R;
import com.syderia.marathon.MarathonApplication;

/**
 * Base of the app's screens: sets the layout of getLayoutID(), then calls initViews, initEvent and
 * initData in that order. Screens whose layout includes layout_toolbar get its bar and title.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public MarathonApplication marathonApplication;
    /**
     * Null when the layout has no tools_bar view.
     */
    View tools_bar;
    TextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        marathonApplication = (MarathonApplication) getApplication();
        setContentView(getLayoutID());
        initViews();
        initEvent();
        initData();
    }

    public abstract int getLayoutID();

    protected void initViews() {
        // Subclasses that override this call super first, so these fields exist before
        // setToolbar_title runs.
        tools_bar = findViewById(R.id.tools_bar);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
    }

    protected void initEvent() {
    }

    protected void initData() {
    }

    void setToolbar_title(String title) {
        // Needs initViews to have found toolbar_title, so the screen's layout must include it.
        toolbar_title.setText(title);
    }

    void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    public void startActivityAndFinish(Class<?> cls) {
        // The new screen starts before this one finishes.
        startActivity(cls);
        finish();
    }

    public void showToast(String msg, int duration) {
        Toast.makeText(this, msg, duration).show();
    }
}
