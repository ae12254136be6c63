/*
 * An empty Fragment subclass with no views, fields or behaviour of its own.
 */
package com.sellevia.hypnosisandroid.feature.inapp.skulist;

import androidx.fragment.app.Fragment;

public class AcquireFragment extends Fragment {
}
