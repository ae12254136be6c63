/*
 * Shows notifications with title, message and a reformatted date, and flags unread ones with an
 * indicator that animates and then hides. Binding changes the model: setData marks an unread
 * notification as read on the object itself. The indicator therefore appears only the first time
 * that notification is bound. Scrolling back or rebinding the same list shows it hidden. The
 * animation and its end handling live in hideReadStatus, which the holder calls during binding.
 */
package com.sellevia.hypnosisandroid.feature.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.model.Language;
import com.sellevia.hypnosisandroid.feature.model.Notification;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;

import java.util.List;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.ViewHolder> {

    public interface ItemListener {
        void onItemClick(Language item, int position);
    }

    protected ItemListener itemListener;
    Context context;
    List<Notification> notifications;

    public NotificationListAdapter(Context context, List<Notification> notifications, ItemListener itemListener) {
        this.notifications = notifications;
        this.context = context;
        this.itemListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.setData(notifications.get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false);
        return new ViewHolder(v);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView txtNotificationTitle;
        public TextView txtNotificationMessage;
        public TextView txtNotificationDate;
        public ImageView imgRead;

        Notification notification;

        public ViewHolder(View itemView) {
            super(itemView);
            txtNotificationTitle = itemView.findViewById(R.id.tv_notification_title);
            txtNotificationMessage = itemView.findViewById(R.id.tv_notification_msg);
            txtNotificationDate = itemView.findViewById(R.id.tv_date);
            imgRead = itemView.findViewById(R.id.img_read);
        }

        public void setData(Notification notification) {
            this.notification = notification;
            // The stored timestamp is parsed with the first pattern, and the day, short month name
            // and year are written with the second.
            txtNotificationDate.setText(CommonUtil.changeDateFormat(notification.getUpdatedAt(), "yyyy-MM-dd HH:mm:ss", "dd-MMM-yyyy"));
            txtNotificationMessage.setText(notification.getMessage());
            txtNotificationTitle.setText(notification.getTitle());
            // The flag is flipped before the animation starts, so rebinding this item while the
            // animation runs takes the INVISIBLE branch.
            if (!notification.isRead()) {
                notification.setRead(true);
                imgRead.setVisibility(View.VISIBLE);
                hideReadStatus(imgRead);
            } else {
                imgRead.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Wraps the loaded animation in an AnimationSet that does not share its interpolator, and
     * starts it on the indicator. The listener is attached to the inner animation. When that
     * animation reports its end, the view is set INVISIBLE, so the indicator is gone after one
     * run. The listener is added right after startAnimation in the same call, before any frame
     * runs.
     */
    private void hideReadStatus(ImageView imageView) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(animation);
        imageView.startAnimation(animationSet);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
