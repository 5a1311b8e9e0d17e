package org.callatra.research.bp.view;

import android.support.annotation.DimenRes;
import android.support.annotation.IdRes;
import android.view.View;
import android.widget.RelativeLayout;

import org.researchstack.backbone.utils.LogExt;

/**
 * All of the methods in this helper deal ONLY with RelativeLayout.LayoutParams, and will not work for other view
 * layout configurations
 */
public class RelativeLayoutHelper {

    /**
     * Set the view's width
     */
    public static void setNewWidth(View view, @DimenRes int dimenResId) {
        // Views whose params are not RelativeLayout.LayoutParams, including views that have no
        // params yet, are left unchanged. Only a debug log records this.
        if(!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            LogExt.d(RelativeLayoutHelper.class, "View is not within a RelativeLayout");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // getDimensionPixelOffset truncates to whole pixels, so 10.6px becomes 10.
        layoutParams.width = view.getResources().getDimensionPixelOffset(dimenResId);
        // The params are set again because setLayoutParams requests a new layout. Changing the
        // fields alone does not.
        view.setLayoutParams(layoutParams);
    }

    /**
     * Set the view's height
     */
    public static void setNewHeight(View view, @DimenRes int dimenResId) {
        if(!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            LogExt.d(RelativeLayoutHelper.class, "View is not within a RelativeLayout");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        layoutParams.height = view.getResources().getDimensionPixelOffset(dimenResId);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Helper to reduce some of the boilerplate in setting a new layout style. Realistically, programmatic
     * interaction with RelativeLayouts becomes a throw up attempt trying to sequence the proper addRule calls
     * in the correct order
     */
    public static void setNewLayout(View view,
                                    boolean alignLeftParent,
                                    boolean alignRightParent,
                                    boolean alignTopParent,
                                    boolean alignBottomParent,
                                    boolean centerHorizontalInParent,
                                    boolean centerVerticalInParent) {
        if(!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            LogExt.d(RelativeLayoutHelper.class, "View is not within a RelativeLayout");
            return;
        }

        // Only the six parent-alignment and centring rules are reset, so a flag passed as false
        // drops a rule left from an earlier call. Sibling relations such as RIGHT_OF are kept.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();

        // Reseting any existing layout rules
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);

        // Each flag adds its rule independently. Any combination is applied as given, with no
        // check for conflicts.
        if(alignLeftParent) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        }
        if(alignRightParent) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        }
        if(alignTopParent) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        }
        if(alignBottomParent) {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        }
        if (centerHorizontalInParent) {
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }
        if (centerVerticalInParent) {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Sets the view right of the the given view id
     */
    public static void setNewLayoutRelationToRightOf(View view, @IdRes int viewId) {
        if(!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            LogExt.d(RelativeLayoutHelper.class, "View is not within a RelativeLayout");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // Any earlier RIGHT_OF anchor is replaced by viewId. LEFT_OF, ABOVE and BELOW stay as they
        // were.
        layoutParams.removeRule(RelativeLayout.RIGHT_OF);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, viewId);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Sets a relation between the view and the view with the given ID resource. The `layoutRule` param should be a
     * constant from `RelativeLayout.`
     */
    public static void addLayoutRelation(View view, int layoutRule, @IdRes int otherViewId) {
        if(!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            LogExt.d(RelativeLayoutHelper.class, "View is not within a RelativeLayout");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // Nothing is cleared first. A rule already set for layoutRule gets the new anchor, and the
        // id must belong to a sibling in the same RelativeLayout.
        layoutParams.addRule(layoutRule, otherViewId);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Clears any relative layout configurations that have been set
     */
    public static void clearLayoutRelations(View view) {
        if(!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            LogExt.d(RelativeLayoutHelper.class, "View is not within a RelativeLayout");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // Only the four sibling relations are cleared. Parent alignment and centring rules remain,
        // and setNewLayout resets those.
        layoutParams.removeRule(RelativeLayout.RIGHT_OF);
        layoutParams.removeRule(RelativeLayout.LEFT_OF);
        layoutParams.removeRule(RelativeLayout.ABOVE);
        layoutParams.removeRule(RelativeLayout.BELOW);
        view.setLayoutParams(layoutParams);
    }

    /**
     * These method accepts left, right, top, bottom pixel dimension values, but the
     * underlying {@link RelativeLayout.LayoutParams#setMargins} API has a signature of
     * (left, top, right, bottom). Transposed right and top to match its signature layout
     */
    public static void setNewMargins(View view, int left, int right, int top, int bottom) {
        if(!(view.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            LogExt.d(RelativeLayoutHelper.class, "View is not within a RelativeLayout");
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)view.getLayoutParams();
        // Arguments arrive as left, right, top, bottom. setNewMargins(v, 1, 2, 3, 4) gives left 1,
        // top 3, right 2, bottom 4.
        layoutParams.setMargins(left, top, right, bottom);
        view.setLayoutParams(layoutParams);
    }
}
