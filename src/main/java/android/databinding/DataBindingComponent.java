package android.databinding;

/**
 * Written by hand as the data-binding compiler generates it for this app (no such compiler runs
 * here): the app has no binding adapters, so the component has no members.
 */
public interface DataBindingComponent {
}
