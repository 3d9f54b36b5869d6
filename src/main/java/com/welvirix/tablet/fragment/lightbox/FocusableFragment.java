/*
 * Fragment base that subclasses extend to react to gaining or losing focus.
 */
package com.welvirix.tablet.fragment.lightbox;

import android.support.v4.app.Fragment;

public abstract class FocusableFragment extends Fragment {
    public abstract void onFocusChange(boolean isFocus);
}
