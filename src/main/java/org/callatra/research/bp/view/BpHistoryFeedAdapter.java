/*
 * Turns date-keyed check-in results into a flat, filterable RecyclerView feed. addData flattens
 * each result into a header item, an optional blood-pressure item and one result item per
 * resultGroupMap entry, and appends them to the raw list. refreshFilteredListFromRawList then
 * rebuilds the displayed list from the raw list for the current filter, adding a footer when
 * anything matched. getItemViewType, onCreateViewHolder and onBindViewHolder all read the filtered
 * list, so each change to it is followed by notifyDataSetChanged. The item classes are inner
 * classes that read the adapter's inflater for a Context, so they are created from an adapter
 * instance.
 */
package org.callatra.research.bp.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.researchstack.backbone.utils.ResUtils;
import org.callatra.bridge.researchstack.BpAppDataManager;
import org.callatra.research.bp.R;

public class BpHistoryFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOG_TAG = BpHistoryFeedAdapter.class.getCanonicalName();

    @Retention(RetentionPolicy.SOURCE)
    public @interface Filter {}

    /**
     * Each filter key is also a string resource name: getFilterOptionDisplayStrings and the
     * default filter branch resolve it through ResUtils.getStringResourceId to get the visible
     * label.
     */
    public static final String NONE = "bp_no_filter";
    public static final String BLOOD_PRESSURE = "bp_blood_pressure";
    public static final String UPCOMING_DAY = "bp_morning_day";
    public static final String THOUGHTS_FROM_DAY = "bp_thoughts_from_day";
    public static final String LAST_NIGHT = "bp_last_night";
    public static final String MY_DAY = "bp_my_day";
    public static final String BODY_MAP = "bp_body_mapping";
    public static final String BEST_PART_OF_DAY = "bp_best_part_of_day";
    public static final String WORST_PART_OF_DAY = "bp_worst_part_of_day";

    /**
     * The array order is the display order, and a spinner position is used directly as an index
     * into this array, so reordering entries changes which filter each position selects.
     */
    public static final String[] FILTER_OPTIONS = {NONE,
            BLOOD_PRESSURE, UPCOMING_DAY, LAST_NIGHT, MY_DAY, BODY_MAP, BEST_PART_OF_DAY, WORST_PART_OF_DAY
    };

    /**
     * Resolves every key in FILTER_OPTIONS to its string resource, in array order, and returns a
     * new mutable ArrayList, so a caller can append extra entries such as a hint.
     */
    public static List<String> getFilterOptionDisplayStrings(Context context) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < FILTER_OPTIONS.length; i++) {
            result.add(context.getString(ResUtils.getStringResourceId(context, FILTER_OPTIONS[i])));
        }
        return result;
    }

    /**
     * getItemViewType returns these values and onCreateViewHolder switches on them to choose a
     * layout.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_RESULTS_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    protected LayoutInflater inflater;

    /**
     * Starts as NONE, so data added before any filter is chosen is shown in full.
     */
    protected @Filter String filter = NONE;

    /**
     * The raw list keeps every item ever added, in insertion order. The filtered list is what the
     * RecyclerView shows, and it is rebuilt from the raw list rather than edited in place.
     */
    protected List<Object> rawFeedItemList = new ArrayList<>();
    protected List<Object> filteredItemList = new ArrayList<>();

    public BpHistoryFeedAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Rebuilds the filtered list before notifying, so the RecyclerView reads counts and types from
     * the list for the new filter.
     */
    public void setFilter(@Filter String filter) {
        this.filter = filter;
        refreshFilteredListFromRawList();
        notifyDataSetChanged();
    }

    /**
     * Walks the map in its own iteration order. For example, a result with bloodPressureStrList
     * ["120/80", "118/76"] and two group entries adds four raw items: a header, a BpFeedItem with
     * detail "120/80, 118/76", and two ResultFeedItems. Null lists and null results are skipped. A
     * result with neither blood pressure nor groups still adds its header.
     */
    public void addData(Context context, TreeMap<DateTime, List<BpAppDataManager.CheckInResult>> additionalData) {
        // The title is resolved once, outside the loops, and reused for every blood-pressure item.
        String bloodPressureTitleString = context.getString(R.string.bp_blood_pressure);
        for (DateTime dateTime : additionalData.keySet()) {
            List<BpAppDataManager.CheckInResult> results = additionalData.get(dateTime);

            if (results != null) {
                for (BpAppDataManager.CheckInResult result : results) {
                    if (result == null) {
                        continue;
                    }
                    rawFeedItemList.add(new HeaderFeedItem(result));
                    if (result.bloodPressureStrList != null && !result.bloodPressureStrList.isEmpty()) {
                        String bloodPressureDetails = TextUtils.join(", ", result.bloodPressureStrList);
                        rawFeedItemList.add(new BpFeedItem(bloodPressureTitleString, bloodPressureDetails));
                    }

                    if (result.resultGroupMap != null) {
                        for (int i = 0; i < result.resultGroupMap.size(); i++) {
                            rawFeedItemList.add(new ResultFeedItem(result, i));
                        }
                    }

                }
            }
        }

        // The whole raw list is refiltered, not just the new items. This keeps the single footer
        // at the end after new items are appended.
        refreshFilteredListFromRawList();

        notifyDataSetChanged();
    }

    /**
     * This function keeps the original data in the raw list and fills the filtered list with the items
     * matching the current filter, each preceded by its header item.
     */
    void refreshFilteredListFromRawList() {
        // Clearing first drops the previous footer, so only one footer exists and it is always
        // last.
        filteredItemList.clear();

        switch (filter) {
            // None is a way of clearing the filter and showing all data
            case NONE: {
                filteredItemList.addAll(rawFeedItemList);
                break;
            }
            // Blood pressure is matched by item type (BpFeedItem), not by title. Each header is
            // remembered and emitted once, before the first matching item under it, then set to
            // null so later matches under the same header do not repeat it. Headers with no
            // matches never reach the filtered list.
            case BLOOD_PRESSURE: {
                Object previousHeaderItem = null;
                for (Object item : rawFeedItemList) {
                    if (item instanceof HeaderFeedItem) {
                        previousHeaderItem = item;
                    }

                    if (item instanceof BpFeedItem) {
                        if (previousHeaderItem != null) {
                            filteredItemList.add(previousHeaderItem);
                            previousHeaderItem = null;
                        }
                        filteredItemList.add(item);
                    }
                }

                break;
            }
            // Any other key is resolved to its display string and compared exactly with each
            // ResultFeedItem title. BpFeedItems are ResultFeedItems too, so they pass only if
            // their title equals that string. The header rule is the same as in the blood pressure
            // branch.
            default: {
                int filterStringResourceId = ResUtils.getStringResourceId(inflater.getContext(), filter);
                String filterString = inflater.getContext().getString(filterStringResourceId);
                Object previousHeaderItem = null;
                for (Object item : rawFeedItemList) {
                    if (item instanceof HeaderFeedItem) {
                        previousHeaderItem = item;
                    }

                    if (item instanceof ResultFeedItem) {
                        ResultFeedItem resultItem = (ResultFeedItem) item;
                        if (filterString.equals(resultItem.titleStr)) {
                            if (previousHeaderItem != null) {
                                filteredItemList.add(previousHeaderItem);
                                previousHeaderItem = null;
                            }
                            filteredItemList.add(item);
                        }
                    }
                }

                break;
            }
        }

        // The footer is only added when something matched, so a filter with no matches gives an
        // item count of zero.
        boolean addFooterItem = !filteredItemList.isEmpty();
        if (addFooterItem) {
            filteredItemList.add(new FooterFeedItem());
        }
    }

    /**
     * The filter is left unchanged, so reloaded data is shown through the same filter.
     */
    public void clearData() {
        rawFeedItemList.clear();
        filteredItemList.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns null for any other type. getItemViewType only ever produces the three handled
        // values.
        switch (viewType) {
            case VIEW_TYPE_FOOTER: {
                View view = inflater.inflate(R.layout.bp_view_holder_feed_footer, parent, false);
                return new FooterViewHolder(view);
            }
            case VIEW_TYPE_RESULTS_ITEM: {
                View view = inflater.inflate(R.layout.bp_view_holder_feed_result_item, parent, false);
                return new ResultsItemViewHolder(view);
            }
            case VIEW_TYPE_HEADER: {
                View view = inflater.inflate(R.layout.bp_view_holder_feed_header, parent, false);
                return new HeaderViewHolder(view);
            }
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position indexes the same filtered list that getItemViewType used, so the cast in
        // each case matches the holder's type.
        Object item = filteredItemList.get(position);
        // Footer holders show fixed layout content and are not bound. BpFeedItems arrive in the
        // result case because they extend ResultFeedItem.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_HEADER: {
                if (holder instanceof HeaderViewHolder) {
                    ((HeaderViewHolder) holder).bind((HeaderFeedItem)item);
                }

                break;
            }
            case VIEW_TYPE_RESULTS_ITEM: {
                if (holder instanceof ResultsItemViewHolder) {
                    ((ResultsItemViewHolder) holder).bind((ResultFeedItem) item);
                }
            }

        }
    }

    @Override
    public int getItemViewType(int position) {

        // Anything that is neither a header nor a footer, including BpFeedItem, is shown with the
        // result layout.
        Object item = filteredItemList.get(position);

        if (item instanceof HeaderFeedItem) {
            return VIEW_TYPE_HEADER;
        }

        if (item instanceof FooterFeedItem) {
            return VIEW_TYPE_FOOTER;
        }

        return VIEW_TYPE_RESULTS_ITEM;
    }

    @Override
    public int getItemCount() {
        return filteredItemList.size();
    }

    /**
     * Looks up its views once at creation, so each rebind only sets text and the image background.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView dateTextView;
        ImageView headerImageView;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            dateTextView = (TextView) itemView.findViewById(R.id.bp_view_holder_feed_header_title);
            headerImageView = (ImageView)itemView.findViewById(R.id.bp_view_holder_feed_header_image);
        }

        void bind(HeaderFeedItem item) {
            dateTextView.setText(item.dateStr);
            headerImageView.setBackgroundResource(item.drawableRes);
        }
    }

    class HeaderFeedItem {
        final String dateStr;
        @DrawableRes
        final int drawableRes;

        /**
         * The label is chosen by checking the result date, then the result date plus one day,
         * against today. For example, a result stamped Monday 09:00 viewed on Tuesday is not
         * today, but Tuesday 09:00 is, so it gets the yesterday string. Anything older uses the
         * locale's short date format.
         */
        HeaderFeedItem(BpAppDataManager.CheckInResult result) {
            Calendar dateCal = new GregorianCalendar();
            dateCal.setTime(result.date.toDate());
            Calendar yesterdayCal = new GregorianCalendar();
            yesterdayCal.setTime(result.date.toDate());
            yesterdayCal.add(Calendar.DAY_OF_YEAR, 1);
            if (DateUtils.isToday(dateCal.getTimeInMillis())) {
                dateStr = inflater.getContext().getString(R.string.bp_TODAY);
            } else if (DateUtils.isToday(yesterdayCal.getTimeInMillis())) {
                dateStr = inflater.getContext().getString(R.string.bp_YESTERDAY);
            } else {
                dateStr = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(dateCal.getTime());
            }

            // The image resource comes from the result unchanged. HeaderViewHolder applies it as a
            // background, not as the image content.
            this.drawableRes = result.headerImageRes;
        }
    }

    protected class ResultsItemViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleTextView;
        protected TextView detailTextView;

        public ResultsItemViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView)itemView.findViewById(R.id.bp_view_holder_feed_result_title);
            detailTextView = (TextView)itemView.findViewById(R.id.bp_view_holder_feed_result_detail);
        }

        void bind(ResultFeedItem item) {
            titleTextView.setText(item.titleStr);
            detailTextView.setText(item.detailStr);
        }
    }

    protected class ResultFeedItem {
        final String titleStr;
        final String detailStr;

        public ResultFeedItem(String titleStr, String detailStr) {
            this.titleStr = titleStr;
            this.detailStr = detailStr;
        }

        /**
         * This will take a result and take the ith item in the resultGroupMap
         * @param result Result of the checkin survey
         * @param i index of result
         */
        public ResultFeedItem(BpAppDataManager.CheckInResult result, int i) {
            // The map is walked with a counter because keys cannot be read by index. addData
            // passes i from 0 to size - 1, so each entry becomes one item as long as the key order
            // stays the same between calls.
            int j = 0;
            for (String title : result.resultGroupMap.keySet()) {
                if (i == j) {
                    titleStr = title;
                    detailStr = result.resultGroupMap.get(title);
                    return;
                }
                j++;
            }
            // An index past the end leaves both fields null. A null title never equals a filter
            // string, so such an item shows only under NONE.
            titleStr = null;
            detailStr = null;
        }
    }

    /**
     * Subclass of result feed item for blood pressure items
     */
    class BpFeedItem extends ResultFeedItem {
        /**
         * Adds nothing to ResultFeedItem. The subclass type alone is what the blood pressure
         * filter checks.
         */
        public BpFeedItem(String titleStr, String detailStr) {
            super(titleStr, detailStr);
        }
    }

    /**
     * A marker object with no data. getItemViewType recognises it by type to show the footer
     * layout.
     */
    class FooterFeedItem {

    }

    /**
     * Only holds the inflated footer view. onBindViewHolder has no case for it, so nothing is set
     * on rebind.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
}
