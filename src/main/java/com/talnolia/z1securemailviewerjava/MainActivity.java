/*
 * Shows one fragment in R.id.container: the HTML view when the launching intent carries a data
 * URI, otherwise the empty view.
 */
package com.talnolia.z1securemailviewerjava;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Only on first creation, because after recreation the fragment manager restores the
        // existing fragment and replacing it would discard that state.
        if (savedInstanceState == null) {
            Fragment fragment = getIntent().getData() != null ? HtmlViewFragment.newInstance() : EmptyViewFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commitNow();
        }
    }
}
