/*
 * Lets outside code ask a fragment to redraw what it shows for one voice.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import com.sellevia.hypnosisandroid.feature.model.Voice;

public interface UpdatableFragment {
    void update(Voice voice);
}
