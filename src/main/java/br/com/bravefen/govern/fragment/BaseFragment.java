package br.com.bravefen.govern.fragment;

import android.support.v4.app.Fragment;

/**
 * Base class for Fragments
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Called when the FAB is clicked; does nothing by default.
     */
    public void onFabClick() {

    }

    /**
     * Whether this tab shows the FAB.
     */
    public abstract boolean hasFab();

    /**
     * Returns the drawable id of the FAB icon.
     */
    public int getFabIcon() {
        // Zero means no icon is given.
        return 0;
    }

}
