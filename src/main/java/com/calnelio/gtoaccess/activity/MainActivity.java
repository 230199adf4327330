/*
 * Runs on a fresh start of the screen: it reloads the site list through SiteManager, titles the
 * screen with the first site's name, and places a SiteViewFragment for site index 0 in the content
 * frame.
 */
package com.calnelio.gtoaccess.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.calnelio.gtoaccess.R;
import com.calnelio.gtoaccess.fragment.SiteViewFragment;
import com.calnelio.gtoaccess.manager.SiteManager;
import com.calnelio.gtoaccess.model.Site;

/**
 * The launcher: loads the signed-in user's sites and shows the first one. With no signed-in user
 * there is no site, and the screen stays empty.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its fragment back from the fragment manager, so the load and
        // the transaction run only on a fresh start.
        if (savedInstanceState == null) {
            SiteManager.getInstance().loadSites();
            Site site = SiteManager.getInstance().getSite(0);
            // getSite returns null when the list is empty, for example with no signed-in user, and
            // then nothing is added.
            if (site != null) {
                setTitle(site.getSiteName());
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, SiteViewFragment.newInstance(0))
                        .commit();
            }
        }
    }
}
