/*
 * Shows the background-music voices handed in through the fragment arguments, and lets the user
 * either select them or start a subscription purchase for locked ones. newInstance stores the
 * list, onViewCreated reads it back and binds it to VoiceCustomAdapter, and the adapter reports
 * taps through onItemClick. Taps on subscribed items go to the host activity, while other taps
 * start InAppPurchaseHelper's purchase flow. Purchase and restore results come back through the
 * EventListener methods, which write payment state into the AppManager singleton and redraw the
 * list. onViewCreated depends on the views that onCreateView looks up, so it must run after it.
 */
package com.sellevia.hypnosisandroid.feature.fragments;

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

import com.android.billingclient.api.BillingClient;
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

public class BackgroundMusicTab extends Fragment implements VoiceCustomAdapter.ItemListener, UpdatableFragment, InAppPurchaseHelper.EventListener {

    private static final String TAG = "BackgroundMusicTab";
    RecyclerView recyclerView;
    VoiceCustomAdapter voiceAdapter;
    List<Voice> voiceList;
    AppManager appManager;
    private OnPlayerSelectionSetListener mOnPlayerSelectionSetListener;
    public SettingsResponse appSettings;
    private TextView txtEmpty;
    /**
     * Set in onViewCreated from the cached referral response: an availability value of "0" makes
     * it true, and "1" leaves it false.
     */
    boolean freePeriodUnavailable = false;
    private RelativeLayout parent;
    private SkuDetails monthlyDetails;
    private SkuDetails yearlyDetails;
    private BillingProvider mBillingProvider;
    /**
     * Created in onViewCreated from the host activity; restorePurchase asks it whether either
     * subscription is already owned.
     */
    private BillingManager billingManager;
    /**
     * Created in onViewCreated, which must run before onItemClick starts a purchase through it.
     */
    InAppPurchaseHelper inAppPurchaseHelper;

    /**
     * The host activity must implement this, because onAttach casts the context to it and rethrows
     * on failure.
     */
    public interface OnPlayerSelectionSetListener {
        void onSecondaryVoiceSelection(boolean add, Voice voice, ImageView imageView);
    }

    /**
     * The list is stored under "backgroundMusic", so it must be an ArrayList of Parcelable items,
     * or the cast throws ClassCastException.
     */
    public static BackgroundMusicTab newInstance(List<Voice> list) {

        BackgroundMusicTab myFragment = new BackgroundMusicTab();
        Bundle args = new Bundle();
        args.putParcelableArrayList("backgroundMusic", (ArrayList<? extends Parcelable>) list);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Matches by id and copies only the selected flag onto the first match, then redraws every
     * row; a null or empty list returns with nothing changed.
     */
    public void changeSelection(Voice voice) {
        if ((voiceList == null) || (voiceList.size() == 0)) {
            return;
        }
        for (int i = 0; i < voiceList.size(); i++) {
            if (voice.getId() == voiceList.get(i).getId()) {
                voiceList.get(i).setSelected(voice.isSelected());
                voiceAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * OK and ITEM_ALREADY_OWNED both record the first purchase's time and JSON, mark payment made,
     * and unlock the voice; only OK logs success events. With OK and an empty purchase list, the
     * voice is still unlocked but nothing is stored. Any other code clears payment status and
     * returns before touching the voice.
     */
    @Override
    public void monthlySubscription(int responseCode, Voice voice, List<Purchase> purchaseslist) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            if (purchaseslist != null && purchaseslist.size() > 0) {
                AppManager.getInstance().setPaymentMade(purchaseslist.get(0).getPurchaseTime());
                AppManager.getInstance().setRecentlyPurchaseDetails(purchaseslist.get(0).getOriginalJson());
                AppManager.getInstance().setPaymentStatus(true);
            }
            EventTracker.inAppPurchase("Success");
            EventTracker.inAppPurchaseMonthlySubscription("Success");

        } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {

            if (purchaseslist != null && purchaseslist.size() > 0) {
                AppManager.getInstance().setPaymentMade(purchaseslist.get(0).getPurchaseTime());
                AppManager.getInstance().setRecentlyPurchaseDetails(purchaseslist.get(0).getOriginalJson());
                AppManager.getInstance().setPaymentStatus(true);
            }

        } else {
            AppManager.getInstance().setPaymentStatus(false);
            EventTracker.inAppPurchase("Failure");
            return;
        }
        // Marking the voice "free" is what makes the adapter show it as unlocked after the refresh
        // below.
        voice.setSubscriptionType("free");
        voiceAdapter.notifyDataSetChanged();
    }

    public BackgroundMusicTab() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mOnPlayerSelectionSetListener = (OnPlayerSelectionSetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // parent also serves as the anchor view for the snackbars that restorePurchase shows.
        View view = inflater.inflate(R.layout.tab1, container, false);
        recyclerView = view.findViewById(R.id.rv_tab1);
        parent = view.findViewById(R.id.parent);
        txtEmpty = view.findViewById(R.id.txtEmpty);
        return view;
    }

    @Override
    public void onItemClick(boolean add, Voice voice, boolean isSubs, ImageView selectedBackgroundSoundImage) {

        // isSubs true means the item is already usable, so the selection and its row image are
        // passed to the activity; otherwise a purchase is started, and only when online.
        if (isSubs) {
            if (mOnPlayerSelectionSetListener != null)
                mOnPlayerSelectionSetListener.onSecondaryVoiceSelection(add, voice, selectedBackgroundSoundImage);
        } else {
            if (AppClass.getContext().isInternetConnected())
            {
                EventTracker.addUserClick("User Clicked Subscribe");
                // getActivity is null once the fragment is detached, so the cast below would fail
                // without this check.
                if (!isAdded()) {
                    return;
                }
                inAppPurchaseHelper.handleManagerAndUiReady(voice, (BaseActivity) getActivity(), parent, this);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        appManager = AppManager.getInstance();
        inAppPurchaseHelper = new InAppPurchaseHelper(appManager);
        billingManager = new BillingManager(getActivity());

        if (appManager.getSettingsResponseCache() != null) {
            appSettings = appManager.getSettingsResponseCache();
        }



        if (appManager.getAppRefferalResponseCache() != null) {
            // parseInt throws NumberFormatException if the cached availability is not a number.
            freePeriodUnavailable = Integer.parseInt(appManager.getAppRefferalResponseCache().getData().getFreePeriodAvailability()) == 0;
        }


        if (getArguments() != null) {

            voiceList = getArguments().getParcelableArrayList("backgroundMusic");

            // The activity must implement BillingProvider, or this cast throws. The helper is only
            // prepared when there is at least one item to show.
            if (voiceList != null && voiceList.size() > 0) {
                inAppPurchaseHelper.onManagerReady((BillingProvider) getActivity());
                voiceAdapter = new VoiceCustomAdapter(getContext(), voiceList, BackgroundMusicTab.this);
                recyclerView.setAdapter(voiceAdapter);
            } else {
                // No adapter is created on this path, which is why the refresh methods below check
                // voiceAdapter for null.
                txtEmpty.setText(R.string.no_bg_music);
                txtEmpty.setVisibility(View.VISIBLE);
            }
        }

        // The layout manager and dividers are set whether or not the list was empty.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    @Override
    public void referApp() {
        if (!isAdded()) {
            return;
        }
        ((MainActivity) getActivity()).referApp();
    }

    /**
     * Expects the monthly subscription at index 0 and the yearly one at index 1. A one-item list
     * throws IndexOutOfBoundsException at the second get, and the catch only prints it, so no
     * snackbar appears.
     */
    @Override
    public void restorePurchase(int responseCode, List<SkuDetails> skuDetailsList) {
        if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
            try {
                SkuDetails monthlySubscription;
                SkuDetails yearlySubscription;

                monthlySubscription = skuDetailsList.get(0);
                yearlySubscription = skuDetailsList.get(1);

                // Restoration counts as failed only when neither plan is owned; owning either one
                // redraws the list and reports success.
                if (!billingManager.isAlreadyPurchased(monthlySubscription) && !billingManager.isAlreadyPurchased(yearlySubscription)) {
                    EventTracker.restorePurchase("Failure");
                    if (!isAdded()) {
                        return;
                    }
                    CommonUtil.showSnackBar(getActivity(), parent, getString(R.string.couldnt_restore_purchase));


                } else {
                    if (voiceAdapter != null) {
                        voiceAdapter.notifyDataSetChanged();
                    }
                    EventTracker.restorePurchase("Success");
                    if (!isAdded()) {
                        return;
                    }
                    CommonUtil.showSnackBar(getActivity(), parent, getResources().getString(R.string.restoration_completed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            // Reached for a non-OK code, or for OK with a null or empty list; the snackbar text
            // comes from mapping the response code.
            EventTracker.restorePurchase("Failure");
            if (!isAdded()) {
                return;
            }
            CommonUtil.showSnackBar(Objects.requireNonNull(getActivity()), parent, CommonUtil.getInAppPurchaseCode(responseCode, getContext()));
        }
    }

    /**
     * Redraws the list when the tab becomes visible, so changes made while it was hidden, such as
     * a purchase made on another tab, are shown.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && voiceAdapter != null) {
            voiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Redraws every row; unlike the other refresh methods, it does not check whether the adapter
     * exists.
     */
    public void showDownloadStatus() {
        voiceAdapter.notifyDataSetChanged();
    }

    @Override
    public void update(Voice voice) {
        if (voiceAdapter != null) {
            voiceAdapter.notifyItemChanged(voice.getSelectedPosition());
        }
    }

    @Override
    public void updateUiAlreadyPurchased(boolean alreadyPurchased) {
        if (voiceAdapter != null) {
            voiceAdapter.notifyDataSetChanged();
        }
    }
}
