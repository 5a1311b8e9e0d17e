/*
 * Supplies one cover-page view per CoverPage to a ViewPager, inflating a dark or light layout
 * depending on the theme chosen at construction. instantiateItem fills the title, body,
 * illustration and estimated-time views from the page at the given position. It then adds the view
 * to the container and returns that same view as the page key. destroyItem removes the key from
 * the container, and isViewFromObject matches by identity; both work because the key and the view
 * are one object.
 */
package com.samsung.sra.ucsf.gamecore.adapter;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.sra.ucsf.gamecore.R;
import com.samsung.sra.ucsf.gamecore.data.CoverPage;

public class CoverPagerAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    private final CoverPage[] pages;
    /**
     * The two-argument constructor leaves the theme at this DARK default.
     */
    private Theme theme = Theme.DARK;

    public enum Theme {
        LIGHT, DARK
    }

    public CoverPagerAdapter(@NonNull LayoutInflater inflater, @NonNull CoverPage[] pages) {
        this.inflater = inflater;
        this.pages = pages;
    }

    public CoverPagerAdapter(@NonNull LayoutInflater inflater, @NonNull CoverPage[] pages, @NonNull Theme theme) {
        this.inflater = inflater;
        this.pages = pages;
        this.theme = theme;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The view is inflated with attachToRoot false because it is added to the container
        // explicitly further down.
        ViewGroup layout = (ViewGroup) inflater.inflate(theme == Theme.DARK ? R.layout.fragment_cover_page_dark :
                R.layout.fragment_cover_page_light, container, false);
        final CoverPage page = pages[position];

        // The title and estimated-time views are only ever made visible here, never hidden. Pages
        // that lack them rely on the layout's own default visibility.
        if (page.hasTitle) {
            TextView title = layout.findViewById(R.id.text_cover_page_title);
            title.setText(page.title);
            title.setVisibility(View.VISIBLE);
        }
        ((TextView) layout.findViewById(R.id.text_cover_page_body)).setText(page.body);
        ((ImageView) layout.findViewById(R.id.image_cover_page_illustration)).setImageResource(page.illustration);

        if (page.hasEstimatedTime) {
            ((TextView) layout.findViewById(R.id.text_cover_page_estimated_time)).setText(page.estimatedTime);
            layout.findViewById(R.id.group_cover_page_estimated_time).setVisibility(View.VISIBLE);
        }

        // Only the dark theme overrides the body background. Light pages keep whatever background
        // the layout defines.
        if (theme == Theme.DARK) {
            layout.findViewById(R.id.text_cover_page_body).setBackgroundColor(
                    ContextCompat.getColor(container.getContext(), R.color.dhl_colorPrimaryDark));
        }

        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // The page count is fixed by the array passed at construction. This class offers no way to
        // add or remove pages later.
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
