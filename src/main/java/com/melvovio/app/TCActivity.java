/*
 * Hosts every screen. onCreate reads the title and the screen's class name from the intent and
 * creates that fragment in contentbox1, with the intent's extras as its arguments. Afterwards,
 * activity results, permission answers and back presses go to whichever fragment sits in
 * contentbox1. A back press falls back to the default behaviour only when that fragment is not a
 * BaseFragment or does not handle it.
 */
package com.melvovio.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.melvovio.app.modules.activityFeed1.ActivityFeedContainerFragment;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app74037403.R;

/**
 * The app's one host activity: shows the fragment that its intent names (Navigator's extras),
 * with the intent's extras as the fragment's arguments.
 */
public class TCActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tc);
        String title = getIntent().getStringExtra(Navigator.EXTRA_TITLE);
        if (title != null && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        String screen = getIntent().getStringExtra(Navigator.EXTRA_SCREEN);
        // On a recreation the fragment manager restores the screen itself, so adding it again
        // would put a second copy in contentbox1.
        if (savedInstanceState == null) {
            // with no screen named (the launcher) the activity feed opens
            Fragment fragment = screen == null ? new ActivityFeedContainerFragment()
                    : getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), screen);
            // A named screen with no extras still gets an empty Bundle, so its getArguments is not
            // null; the launcher's feed gets null when there are no extras.
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : screen == null ? null : new Bundle());
            // commitNow adds the screen at once, so getScreen finds it as soon as onCreate
            // returns.
            getSupportFragmentManager().beginTransaction().add(R.id.contentbox1, fragment).commitNow();
        }
    }

    public ActionBar getTcActionBar() {
        return getSupportActionBar();
    }

    private Fragment getScreen() {
        return getSupportFragmentManager().findFragmentById(R.id.contentbox1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment screen = getScreen();
        if (screen != null) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment screen = getScreen();
        if (screen != null) {
            screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment screen = getScreen();
        if (screen instanceof BaseFragment && ((BaseFragment) screen).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
