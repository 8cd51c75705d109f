/*
 * Abstract AndroidX Fragment base whose subclasses must implement their own goBack handling.
 */
package cn.com.evronia.fragment;

import androidx.fragment.app.Fragment;

public abstract class BNBaseFragment extends Fragment {
    /**
     * 退回Fragment
     */
    public abstract void goBack();
}
