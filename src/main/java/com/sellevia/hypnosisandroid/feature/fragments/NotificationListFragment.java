/*
 * Shows the stored notifications newest first and marks them as read. onAttach keeps the host
 * activity, and onCreateView sets the toolbar when that host is MainActivity before calling
 * loadPage; refreshData reloads the same way. loadPage reads the database and sorts the result. It
 * may put a free-period message from the cached settings at the top, then binds a new
 * NotificationListAdapter. Finally it marks everything read, refreshes the MainActivity badge
 * after a short delay and clears the shown system notifications.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.adapter.NotificationListAdapter;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.Language;
import com.sellevia.hypnosisandroid.feature.model.Notification;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationListFragment extends Fragment implements NotificationListAdapter.ItemListener {

    RecyclerView recyclerView;
    List<Notification> notifications = new ArrayList<>();
    NotificationListAdapter adapter;
    TextView noNotificationsText;
    /**
     * Set in onAttach, which runs before onCreateView, so the toolbar and badge code can reach
     * MainActivity; it stays null if the context is not an Activity.
     */
    private Activity parentActivity = null;

    private void loadPage() {

        // Replaces the list with the database result; a null or empty result goes to the
        // empty-message branch.
        notifications = DbFactory.getInstance(getContext()).getAllNotifications();

        if (notifications != null && notifications.size() > 0) {

            recyclerView.setVisibility(View.VISIBLE);
            noNotificationsText.setVisibility(View.GONE);

            // Sort
            Collections.sort(notifications, new Comparator<Notification>() {
                @Override
                public int compare(Notification o1, Notification o2) {
                    // Sorts by updatedAt in descending order by comparing o2 with o1, so an entry
                    // updated later sorts ahead of an earlier one. If either date cannot be parsed
                    // with the pattern, the pair is treated as equal.
                    if ((CommonUtil.convertStringToDate(o1.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss") != null) &&
                            (CommonUtil.convertStringToDate(o2.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss") != null)) {
                        return CommonUtil.convertStringToDate(o2.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss").compareTo(CommonUtil.convertStringToDate(o1.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss"));
                    } else
                        return 0;
                }
            });

            // The free-period message is built in the selected language and inserted at index 0
            // after sorting, so it heads the list whatever its date. It is only added when the
            // database returned at least one notification.
            if(AppManager.getInstance().isFreePeriodValid()){
                Notification notification = null;
                String free_period_start_date = AppManager.getInstance().getAppRefferalResponseCache().getData().getFree_period_start_date();

                if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                    Notification notification_msg_en = AppManager.getInstance().getSettingsResponseCache().getNotification_msg_en();
                    // Uses id 0 with the two middle fields null. Its timestamp is the free-period
                    // start date from the referral cache, and its read state comes from the
                    // settings message.
                    notification = new Notification(0, notification_msg_en.getTitle(),
                            notification_msg_en.getMessage(), null, null,free_period_start_date, notification_msg_en.isRead());
                }
                else if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_AR)) {
                    Notification notification_msg_ar = AppManager.getInstance().getSettingsResponseCache().getNotification_msg_ar();
                    notification = new Notification(0, notification_msg_ar.getTitle(),
                            notification_msg_ar.getMessage(), null, null,free_period_start_date, notification_msg_ar.isRead());
                }

                notifications.add(0, notification);
            }

            // Set the RecyclerView.Adapter
            adapter = new NotificationListAdapter(getContext(), notifications, this);
            // A new adapter is created on every call, so refreshData rebinds the list rather than
            // updating the old adapter.
            recyclerView.setAdapter(adapter);


        } else {
            recyclerView.setVisibility(View.GONE);
            noNotificationsText.setVisibility(View.VISIBLE);

        }

        // Marks everything read on every load, including when the list is empty, before the badge
        // is refreshed.
        if (getActivity() != null)
            DbFactory.getInstance(getActivity()).updateRead();

        // setBadge runs 500 ms later through a Handler on the calling thread's looper, after
        // updateRead above has been issued.
        if (parentActivity != null && parentActivity instanceof MainActivity) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) parentActivity).setBadge();
                }
            }, 500);
        }
        // Also clears the system notifications now that the list has been shown.
        if(getActivity()!=null)
        CommonUtil.cancelNotification(getActivity());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.parentActivity = (Activity) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logged in onCreate rather than onCreateView, so recreating only the view does not count
        // another visit.
        EventTracker.pageVisit("Notifications");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        recyclerView = view.findViewById(R.id.recyl_notifications);
        noNotificationsText = view.findViewById(R.id.tv_no_notifications);

        //Set the recycler view
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // The toolbar is changed only when the host is MainActivity.
        if (parentActivity != null && parentActivity instanceof MainActivity) {
            ((MainActivity) parentActivity).handleToolBar(false, false, true);
            ((MainActivity) parentActivity).setToolbarTitle(getString(R.string.notifications_title));
        }
        recyclerView.setLayoutManager(layoutManager);

        // Loads during view creation, so the list is filled before the view is returned.
        loadPage();

        return view;
    }

    /**
     * Tapping a notification row has no effect here.
     */
    @Override
    public void onItemClick(Language item, int position) {

    }

    /**
     * Empties the current list and rebuilds everything through loadPage, which also repeats the
     * read update, the badge refresh and the notification clearing.
     */
    public void refreshData(){
        notifications.clear();
        loadPage();
    }
}
