package android.databinding;

import com.miritix.dollyparton.R;
import com.miritix.dollyparton.databinding.DashboardItemBinding;

/**
 * Written by hand as the data-binding compiler generates it for this app (no such compiler runs
 * here): maps the one binding layout, dashboard_item, to its binding class.
 */
class DataBinderMapper {
    // the manifest's minSdkVersion; ViewDataBinding reads it
    final static int TARGET_MIN_SDK = 21;
    public DataBinderMapper() {
    }
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        switch (layoutId) {
            case R.layout.dashboard_item:
                return new DashboardItemBinding(bindingComponent, view);
        }
        return null;
    }
    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        return null;
    }
    int getLayoutId(String tag) {
        // The compiler tags the root of each binding layout; without it no view carries such a tag.
        return 0;
    }
    String convertBrIdToString(int id) {
        return id == 0 ? "_all" : null;
    }
}
