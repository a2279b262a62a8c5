/*
 * Fragment that inflates the navigation drawer layout and links a drawer toggle to the host's
 * toolbar. The host adds the fragment, then calls setupDrawer with its DrawerLayout and Toolbar;
 * drawerToggle stays null until then. The toggle rebuilds the options menu whenever the drawer
 * opens or closes and fades the toolbar as the drawer slides.
 */
package com.cyvonex.wallpapers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.picturefyapps.kawaiicatswallpapers.R;

public class FragmentDrawer extends Fragment {
    private ActionBarDrawerToggle drawerToggle;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public void setupDrawer(final DrawerLayout drawerLayout, final Toolbar toolbar) {
        // The host activity is read once here, and every callback below uses this captured
        // reference.
        final Activity hostActivity = getActivity();
        this.drawerToggle = new ActionBarDrawerToggle(hostActivity, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (hostActivity != null) {
                    hostActivity.invalidateOptionsMenu();
                }
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (hostActivity != null) {
                    hostActivity.invalidateOptionsMenu();
                }
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // slideOffset runs from 0 (closed) to 1 (open), so alpha falls from 1.0 to 0.5;
                // halfway, 0.5 gives 0.75.
                toolbar.setAlpha(1.0f - (slideOffset / 2.0f));
            }
        };
        drawerLayout.addDrawerListener(this.drawerToggle);
        // syncState is posted so it runs after the layout has settled its drawer state, letting
        // the toggle icon match open or closed.
        drawerLayout.post(new Runnable() {
            public void run() {
                FragmentDrawer.this.drawerToggle.syncState();
            }
        });
    }
}
