/*
 * Shows a list of voices passed in through fragment arguments and routes taps on them either to
 * the host activity or into an in-app purchase flow. Voices arrive as a parcelable list written by
 * newInstance and read back in onViewCreated, where the adapter, the purchase helper and the
 * billing manager are created. Items tapped with isRelax set go to the host's
 * OnPlayerSelectionSetListener, while others start a subscription through InAppPurchaseHelper,
 * which reports back through the EventListener callbacks here. Those callbacks record payment
 * state in the AppManager singleton and redraw the list, and update, changeSelection and the
 * visibility hint let outside code refresh rows.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.AppClass;
import com.sellevia.hypnosisandroid.feature.MainActivity;
import com.sellevia.hypnosisandroid.feature.adapter.VoiceCustomAdapter;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.base.BaseActivity;
import com.sellevia.hypnosisandroid.feature.inapp.InAppPurchaseHelper;
import com.sellevia.hypnosisandroid.feature.inapp.billing.BillingManager;
import com.sellevia.hypnosisandroid.feature.inapp.billing.BillingProvider;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PrimaryVoiceTab extends Fragment implements VoiceCustomAdapter.ItemListener, UpdatableFragment, InAppPurchaseHelper.EventListener {

    private static final String TAG = "PrimaryVoiceTab";

    private SkuDetails monthlyDetails, yearlyDetails;
    /**
     * Host activity, cast in onAttach; receives taps on items flagged isRelax.
     */
    private OnPlayerSelectionSetListener mOnPlayerSelectionSetListener;
    private RecyclerView rv_tab1;
    /**
     * Filled from the arguments in onViewCreated; stays null when there are no arguments, which
     * makes changeSelection return early.
     */
    List<Voice> voices;
    private TextView txtEmpty;
    private RelativeLayout parent;
    private BillingProvider mBillingProvider;
    /**
     * Created in onViewCreated only when the argument list is non-empty; otherwise it stays null.
     */
    VoiceCustomAdapter voiceAdapter;
    boolean isLoaded = false;
    /**
     * Taken from AppManager's cached settings in onViewCreated and left unchanged when that cache
     * is empty.
     */
    public SettingsResponse appSettings;
    AppManager appManager;
    InAppPurchaseHelper inAppPurchaseHelper;
    /**
     * Set in onAttach when the context is an Activity; referApp reads it.
     */
    private Activity parentActivity = null;
    private BillingManager billingManager;

    /**
     * The list must be an ArrayList, since it is cast before being stored under the "primaryMusic"
     * key that onViewCreated reads back.
     */
    public static PrimaryVoiceTab newInstance(List<Voice> voices) {
        PrimaryVoiceTab myFragment = new PrimaryVoiceTab();
        Bundle args = new Bundle();
        args.putParcelableArrayList("primaryMusic", (ArrayList<? extends Parcelable>) voices);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Copies the selected flag onto the first voice with the same id and redraws the list; does
     * nothing for a null or empty list or when no id matches.
     */
    public void changeSelection(Voice voice) {
        if (voices == null || voices.size() == 0)
            return;
        for (int i = 0; i < voices.size(); i++) {
            if (voice.getId() == voices.get(i).getId()) {
                voices.get(i).setSelected(voice.isSelected());
                this.voiceAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Result code 0 is a successful purchase and 7 an item already owned; both store the first
     * purchase's time, original JSON and a paid status in AppManager, but only 0 logs success
     * events. Any other code marks the user unpaid, logs a failure and returns before the voice is
     * touched.
     */
    @Override
    public void monthlySubscription(int resultCode, Voice voice, List<Purchase> purchases) {
        if (resultCode == 0) {
            if (purchases != null && purchases.size() > 0) {
                AppManager.getInstance().setPaymentMade(purchases.get(0).getPurchaseTime());
                AppManager.getInstance().setRecentlyPurchaseDetails(purchases.get(0).getOriginalJson());
                AppManager.getInstance().setPaymentStatus(true);
            }
            EventTracker.inAppPurchase("Success");
            EventTracker.inAppPurchaseMonthlySubscription("Success");
        } else if (resultCode == 7) {
            // item already owned
            if (purchases != null && purchases.size() > 0) {
                AppManager.getInstance().setPaymentMade(purchases.get(0).getPurchaseTime());
                AppManager.getInstance().setRecentlyPurchaseDetails(purchases.get(0).getOriginalJson());
                AppManager.getInstance().setPaymentStatus(true);
            }
        } else {
            AppManager.getInstance().setPaymentStatus(false);
            EventTracker.inAppPurchase("Failure");
            return;
        }
        // Reached only for codes 0 and 7, even when the purchase list is null or empty.
        voice.setSubscriptionType("free");
        this.voiceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            parentActivity = (Activity) context;
        }
        // The cast throws when the host does not implement OnPlayerSelectionSetListener, so every
        // host activity must.
        try {
            mOnPlayerSelectionSetListener = (OnPlayerSelectionSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    /**
     * Only binds views; rv_tab1, parent and txtEmpty must be set here because onViewCreated uses
     * them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab1, container, false);
        this.rv_tab1 = view.findViewById(R.id.rv_tab1);
        this.parent = view.findViewById(R.id.parent);
        this.txtEmpty = view.findViewById(R.id.txtEmpty);
        return view;
    }

    /**
     * Items with isRelax go to the host listener; for the rest nothing happens while offline, and
     * otherwise a subscribe click is logged and the purchase flow starts with this fragment as its
     * event listener.
     */
    @Override
    public void onItemClick(boolean action, Voice voice, boolean isRelax, ImageView ivItem) {
        if (isRelax) {
            if (this.mOnPlayerSelectionSetListener != null) {
                this.mOnPlayerSelectionSetListener.onPrimaryVoiceSelection(action, voice, ivItem);
            }
        } else if (!AppClass.getContext().isInternetConnected()) {
            return;
        } else {
            EventTracker.addUserClick("User Clicked Subscribe");
            // getActivity is cast to BaseActivity and may be null once detached, so the flow only
            // starts while the fragment is added.
            if (isAdded())
                inAppPurchaseHelper.handleManagerAndUiReady(voice, (BaseActivity) getActivity(), parent, this);

        }
    }

        /**
         * The helper and billing manager are rebuilt each time the view is created.
         */
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        appManager = AppManager.getInstance();
        if (appManager.getSettingsResponseCache() != null) {
            appSettings = appManager.getSettingsResponseCache();
        }
        inAppPurchaseHelper = new InAppPurchaseHelper(appManager);
        billingManager = new BillingManager(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.voices = bundle.getParcelableArrayList("primaryMusic");
            // The purchase helper is readied only when there are voices to show; an empty list
            // shows the no-therapy message instead, and missing arguments leave both unset.
            if (this.voices != null && this.voices.size() > 0) {
                inAppPurchaseHelper.onManagerReady((BillingProvider) getActivity());
                this.voiceAdapter = new VoiceCustomAdapter(getContext(), this.voices, this);
                this.rv_tab1.setAdapter(this.voiceAdapter);
            } else {
                this.txtEmpty.setText(R.string.no_therapy);
                this.txtEmpty.setVisibility(View.VISIBLE);
            }
        }
        // Decoration and layout manager are added whether or not an adapter was set.
        this.rv_tab1.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        this.rv_tab1.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    /**
     * Forwarded only when the attached activity is a MainActivity; otherwise nothing happens.
     */
    @Override
    public void referApp() {
        if (parentActivity != null) {
            if (parentActivity instanceof MainActivity) {
                ((MainActivity) parentActivity).referApp();
            }
        }
    }

    /**
     * With response code 0 and a non-empty list, the first two SKU entries are checked; if either
     * is already purchased the list is redrawn and a restored message shown, otherwise a
     * could-not-restore message.
     */
    @Override
    public void restorePurchase(int responseCode, List<SkuDetails> skuDetailsList) {
        if (responseCode == 0 && skuDetailsList != null && skuDetailsList.size() > 0) {
            try {
                SkuDetails premiumDetail = skuDetailsList.get(0);
                SkuDetails premiumDetail1 = skuDetailsList.get(1);
                boolean flag = billingManager.isAlreadyPurchased(premiumDetail) || billingManager.isAlreadyPurchased(premiumDetail1);
                if (flag) {
                    voiceAdapter.notifyDataSetChanged();
                    EventTracker.restorePurchase("Success");
                    // The analytics event is sent first, so it is logged even when the fragment is
                    // detached and no snackbar can be shown.
                    if (!isAdded()) return;
                    CommonUtil.showSnackBar(getActivity(), parent, getResources().getString(R.string.restoration_completed));
                } else {
                    EventTracker.restorePurchase("Failure");
                    if (!isAdded()) return;
                    CommonUtil.showSnackBar(getActivity(), parent, getString(R.string.couldnt_restore_purchase));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Any other code, or a null or empty list, shows the message CommonUtil derives from
            // the response code.
            EventTracker.restorePurchase("Failure");
            if (isAdded()) {
                CommonUtil.showSnackBar(Objects.requireNonNull(getActivity()), parent, CommonUtil.getInAppPurchaseCode(responseCode, getContext()));
            }
        }
    }

    /**
     * Redraws the rows when the tab becomes visible, so state changed while hidden shows up; the
     * adapter is null until onViewCreated builds it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && voiceAdapter != null) {
            voiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws every row; needs the adapter, which exists only when the argument list was
     * non-empty.
     */
    public void showDownloadStatus() {
        this.voiceAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws only the row at the voice's selected position; before the adapter exists this does
     * nothing.
     */
    @Override
    public void update(Voice voice) {
        if (this.voiceAdapter != null) {
            this.voiceAdapter.notifyItemChanged(voice.getSelectedPosition());
        }
    }

    /**
     * Redraws all rows whatever isUserSubscribed is.
     */
    @Override
    public void updateUiAlreadyPurchased(boolean isUserSubscribed) {
        if(voiceAdapter!=null){
            voiceAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Must be implemented by the host activity, as onAttach enforces; add carries the adapter's
     * action flag and imageView the tapped row's image.
     */
    public interface OnPlayerSelectionSetListener {
        void onPrimaryVoiceSelection(boolean add, Voice voice, ImageView imageView);
    }
}
