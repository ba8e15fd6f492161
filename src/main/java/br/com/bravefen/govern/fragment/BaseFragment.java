package br.com.bravefen.govern.fragment;

import android.support.v4.app.Fragment;

/**
 * Base class for Fragments
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Hook with no default behavior; subclasses override it as needed.
     */
    public void onLayoutLoaded() {

    }

    /**
     * Indicates whether the fragment can be displayed.
     */
    public abstract boolean isAvailable();

    /**
     * Returns the id of the current fragment layout.
     */
    public int getLayoutRes() {
        // Zero means no layout resource is given.
        return 0;
    }

}
