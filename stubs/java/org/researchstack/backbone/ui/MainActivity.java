// Replaces ResearchStack's MainActivity (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import org.researchstack.backbone.ActionItem;
import org.researchstack.backbone.R;
import org.researchstack.backbone.UiManager;

import java.util.List;

/**
 * The main screen: a pager with one page per UiManager tab, in the tabs' order, ready when a
 * subclass's onCreate goes on (its pages are made when the pager is first laid out).
 */
public class MainActivity extends PinCodeActivity {
    protected ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rsb_activity_main);
        viewPager = (ViewPager) findViewById(R.id.rsb_view_pager);
        List<ActionItem> tabs = UiManager.getInstance().getMainTabBarItems();
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                try {
                    return (Fragment) tabs.get(position).getClazz().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public int getCount() {
                return tabs.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(tabs.get(position).getTitle());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
