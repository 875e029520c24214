/*
 * Gives typed access to the three views of the dashboard_item layout. inflate clones the caller's
 * inflater and adds a factory that turns the layout's outer <layout> tag into a FrameLayout. It
 * then lifts that frame's first child out and, if asked, adds it to root. The constructor finds
 * the views by id through mapBindings and sViewsWithIds. The layout has nothing to bind, so every
 * binding hook returns at once.
 */
package com.miritix.dollyparton.databinding;

import android.content.Context;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miritix.dollyparton.AspectRatioImageView;
import com.miritix.dollyparton.R;

/**
 * Written by hand as the data-binding compiler generates it for layout dashboard_item (no such
 * compiler runs here). The layout has ids and no variables or expressions.
 */
public class DashboardItemBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Each id maps to its slot in the array mapBindings returns. The constructor reads slots 0
        // to 2 and passes 3 as the array size, so the ids, slots and size must stay in step.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.item_root, 0);
        sViewsWithIds.put(R.id.item_image, 1);
        sViewsWithIds.put(R.id.item_title, 2);
    }
    // views
    public final LinearLayout itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    public DashboardItemBinding(DataBindingComponent bindingComponent, View root) {
        // The 0 means no observable local fields, which matches onFieldChange never reporting a
        // change.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.itemRoot = (LinearLayout) bindings[0];
        this.itemImage = (AspectRatioImageView) bindings[1];
        this.itemTitle = (TextView) bindings[2];
        // Tags root with this binding so that DataBindingUtil.getBinding can find it later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // nothing to bind
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // The compiler strips the layout's <layout> element at build time. Here it is inflated as a
        // throw-away frame, and the view inside it is taken out.
        final LayoutInflater layoutInflater = inflater.cloneInContext(inflater.getContext());
        // The factory goes on the clone, so the caller's inflater is left as it was.
        layoutInflater.setFactory2(new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                return onCreateView(name, context, attrs);
            }
            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                // Returning null for every other tag lets the inflater build it the usual way.
                return "layout".equals(name) ? new FrameLayout(context, attrs) : null;
            }
        });
        final ViewGroup layout = (ViewGroup) layoutInflater.inflate(R.layout.dashboard_item, null, false);
        final View view = layout.getChildAt(0);
        // A view that still has a parent cannot be added to another one, so root.addView would
        // throw without this removal.
        layout.removeView(view);
        if (attachToRoot) {
            // root must be non-null when attachToRoot is true; otherwise the caller gets a
            // detached view to add itself.
            root.addView(view);
        }
        return new DashboardItemBinding(DataBindingUtil.getDefaultComponent(), view);
    }
}
