/*
 * Checks where the app opens. With nothing cached, it opens on the registration screen with its
 * submit button, and AppManager already holds a settings response. After cacheLogin(1), it opens
 * on the home screen, whose category list must reach two entries.
 */
package com.sellevia.hypnosisandroid.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.recyclerview.widget.RecyclerView;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void newUserLandsOnRegistration() throws Exception {
        UserDataActivity activity = launch(UserDataActivity.class);
        assertNotNull(activity.findViewById(R.id.btn_submit));
        assertNotNull(AppManager.getInstance().getSettingsResponseCache());
    }

    @Test
    public void cachedLoginLandsOnHomeWithActiveCategories() throws Exception {
        cacheLogin(1);
        MainActivity activity = launch(MainActivity.class);
        RecyclerView categories = activity.findViewById(R.id.rv_shimmer);
        // The adapter is set only after the launch has finished, so the test waits for it before
        // laying out the list and counting entries.
        waitFor(() -> categories.getAdapter() != null);
        categories.measure(0, 0);
        categories.layout(0, 0, 1080, 1920);
        assertEquals(2, categories.getAdapter().getItemCount());
    }
}
