/*
 * Hosts the app's main screen: a bottom navigation bar, a toolbar and one fragment container
 * (frame_container) whose content is swapped for categories, voice listing, player, mixes,
 * settings, notifications and web-content pages. It also fetches notifications into the local
 * database, keeps the notification badge current, and reacts to local broadcasts while in the
 * foreground. Voice downloads run through DownloadFile, and their results are routed back to the
 * fragment tagged "VoiceListing". A few seconds after setup it queries subscription SKUs through
 * its own BillingManager. Depending on the stored purchase state and the server's subscription
 * status, it may show a custom, non-swipeable subscription snackbar.
 */
package com.sellevia.hypnosisandroid.feature;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.kobakei.ratethisapp.RateThisApp;
import com.sellevia.hypnosis.feature.R;
import com.sellevia.hypnosisandroid.feature.analytics.EventTracker;
import com.sellevia.hypnosisandroid.feature.base.BaseActivity;
import com.sellevia.hypnosisandroid.feature.component.download.DownloadFile;
import com.sellevia.hypnosisandroid.feature.component.mediaplayer.MediaPlayerService;
import com.sellevia.hypnosisandroid.feature.db.DbFactory;
import com.sellevia.hypnosisandroid.feature.fragments.BackgroundMusicTab;
import com.sellevia.hypnosisandroid.feature.fragments.CategoryFragment;
import com.sellevia.hypnosisandroid.feature.fragments.ChangeLanguageFragment;
import com.sellevia.hypnosisandroid.feature.fragments.GenericWebView;
import com.sellevia.hypnosisandroid.feature.fragments.MyMixFragment;
import com.sellevia.hypnosisandroid.feature.fragments.NotificationListFragment;
import com.sellevia.hypnosisandroid.feature.fragments.PlayerFragment;
import com.sellevia.hypnosisandroid.feature.fragments.PrimaryVoiceTab;
import com.sellevia.hypnosisandroid.feature.fragments.SettingsFragment;
import com.sellevia.hypnosisandroid.feature.fragments.VoiceListingFragment;
import com.sellevia.hypnosisandroid.feature.inapp.HelperApis;
import com.sellevia.hypnosisandroid.feature.inapp.billing.BillingManager;
import com.sellevia.hypnosisandroid.feature.inapp.billing.BillingProvider;
import com.sellevia.hypnosisandroid.feature.inapp.skulist.AcquireFragment;
import com.sellevia.hypnosisandroid.feature.interfaces.AlertCallback;
import com.sellevia.hypnosisandroid.feature.interfaces.GetPurchaseList;
import com.sellevia.hypnosisandroid.feature.manager.AppManager;
import com.sellevia.hypnosisandroid.feature.model.AppReferral;
import com.sellevia.hypnosisandroid.feature.model.AudioData;
import com.sellevia.hypnosisandroid.feature.model.Category;
import com.sellevia.hypnosisandroid.feature.model.Notification;
import com.sellevia.hypnosisandroid.feature.model.NotificationResponse;
import com.sellevia.hypnosisandroid.feature.model.PurchaseData;
import com.sellevia.hypnosisandroid.feature.model.RequestParams;
import com.sellevia.hypnosisandroid.feature.model.Resource;
import com.sellevia.hypnosisandroid.feature.model.SettingsResponse;
import com.sellevia.hypnosisandroid.feature.model.Voice;
import com.sellevia.hypnosisandroid.feature.model.VoiceLibrary;
import com.sellevia.hypnosisandroid.feature.model.viewmodel.AppReferalViewModel;
import com.sellevia.hypnosisandroid.feature.model.viewmodel.HomeViewModel;
import com.sellevia.hypnosisandroid.feature.model.viewmodel.NotificationViewModel;
import com.sellevia.hypnosisandroid.feature.utils.CommonCallback;
import com.sellevia.hypnosisandroid.feature.utils.CommonUtil;
import com.sellevia.hypnosisandroid.feature.utils.GenericWebViewActivity;
import com.sellevia.hypnosisandroid.feature.utils.KeyConstant;
import com.sellevia.hypnosisandroid.feature.utils.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Acts as its own BillingProvider: initView passes this activity to onManagerReady, so
 * mBillingProvider.getBillingManager() returns the mBillingManager created in initInAppBilling.
 * That call order matters because every SKU query and purchase flow reaches the billing manager
 * through mBillingProvider.
 */
public class MainActivity extends BaseActivity implements DownloadFile.OnTaskCompleted, BackgroundMusicTab.OnPlayerSelectionSetListener,
        PrimaryVoiceTab.OnPlayerSelectionSetListener, BillingProvider {
    private static final String TAG = "MainActivity";
    /**
     * Used both as the fragment tag and as the back-stack entry name in loadPlayerFragment, so the
     * player fragment can be found by this tag.
     */
    public static final String PLAYERFRAGMENT_TAG = "PlayerFragment";

    /**
     * Replaced by loadCategoryFragment with the category list of the selected language (index 0
     * for English, 1 for Arabic). For any other language it keeps its previous value.
     */
    private ArrayList<Category> category;
    /**
     * This field, selectedVoice and selectedAudioId hold the latest download that had to wait for
     * a storage permission. The permission callback in downloadFile reads them once the user
     * answers.
     */
    private String audioUrl;
    private Voice selectedVoice;
    private String selectedAudioId;
    TextView toolbarTitle;
    private FrameLayout frameLayout;
    private CoordinatorLayout parent;
    ImageButton backButton;
    private ImageButton ibNotification;
    private TextView tvNotifyBadge;
    ImageView toolbarImage;
    private BottomNavigationView navigation;
    private BillingManager mBillingManager;
    private BillingProvider mBillingProvider;
    private AcquireFragment mAcquireFragment;
    private HomeViewModel homeViewModel;
    private NotificationViewModel notificationViewModel;
    private AppReferalViewModel appReferalViewModel;
    /**
     * Set to true when a push broadcast arrives. After that, the notification observer in
     * subscribeLiveData no longer opens the notification list for a launch intent that came from a
     * notification.
     */
    boolean pushReceived = false;
    /**
     * Starts empty and is replaced in initView with the stored last-notification time.
     * initController sends it as the "since" time of the first notification request.
     */
    String lastNotificationTime = "";
    /**
     * Both SKU fields are filled by the delayed query in handleManagerAndUiReady. The
     * subscription-status observer and showSaveSnackBar do nothing until both are non-null.
     */
    private SkuDetails monthlyDetails = null;
    private SkuDetails yearlyDetails = null;
    private VoiceLibrary voiceLibrary;
    /**
     * Set when the home view model publishes a non-empty token. It is later passed to
     * HelperApis.cancelSubscription in the subscription-status observer.
     */
    private String googleDevApiAccessToken = "";

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * activity is resumed. A push action reloads notifications newer than the stored update time.
     * A download action rebuilds the category fragment without adding a back-stack entry.
     */
    BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), KeyConstant.PUSH_NOTIFICATION)) {
                pushReceived = true;
                loadNotificationList(AppClass.getContext().getLastNotificationUpdatedTime());
            } else if (Objects.equals(intent.getAction(), KeyConstant.DOWNLOAD_NOTIFICATION)) {
                loadCategoryFragment(false);
            }
        }
    };


    /**
     * Supplies the layout resource that contains frame_container, the toolbar views and the bottom
     * navigation used by initView.
     */
    @Override
    public int getLayoutXML() {
        return R.layout.home_screen;
    }

    /**
     * The category fragment is loaded only when appSettings exists, because loadCategoryFragment
     * reads the language settings from it without a null check. The notification request always
     * goes out; loadNotificationList itself skips it when the view model is null.
     */
    @Override
    public void initController() {
        if (appSettings != null) {
            handleToolBar(true, false, false);
            loadCategoryFragment(false);
        }
        loadNotificationList(lastNotificationTime);

        ibNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNotificationsFragment();
            }
        });

        // A userId of 0 is treated as no user, so no referral request is made. Without a referral
        // response, showSaveSnackBar keeps its availability flag at 0 and shows the refer-a-friend
        // layout.
        if (appReferalViewModel != null && userId != 0) {
            RequestParams mGenericRequest = new RequestParams();
            mGenericRequest.setUserID(String.valueOf(userId));
            appReferalViewModel.getAppReferal(mGenericRequest);
        }

    }

    /**
     * The view models are scoped to this activity through ViewModelProviders, so the observers
     * registered in subscribeLiveData and the requests sent from initController use the same
     * instances.
     */
    @Override
    public void initViewModel() {
        notificationViewModel = ViewModelProviders.of(this).get(NotificationViewModel.class);
        appReferalViewModel = ViewModelProviders.of(this).get(AppReferalViewModel.class);
        homeViewModel = ViewModelProviders.of(this).get(HomeViewModel.class);
    }

    /**
     * Order matters here: the billing manager is created, then this activity is registered as
     * provider, and only then is the delayed SKU query scheduled. The runnable dereferences
     * mBillingProvider.getBillingManager() without checking for null.
     */
    @Override
    public void initView() {
        toolbarTitle = findViewById(R.id.tvToolbarTitle);
        parent = findViewById(R.id.parent);
        backButton = findViewById(R.id.ibBack);
        toolbarImage = findViewById(R.id.img_title);
        frameLayout = findViewById(R.id.frame_container);
        ibNotification = findViewById(R.id.ibNotifications);
        tvNotifyBadge = findViewById(R.id.tvNotifyBadge);
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // A null tint list makes the bottom bar draw each icon with its own colours. Without it,
        // the red mixes icon set by highlightMix would be recoloured by the default tint.
        navigation.setItemIconTintList(null);
        // This value is read once, here, for the first request. Later push-driven reloads read the
        // time again from AppClass, which subscribeLiveData updates after each response.
        lastNotificationTime = AppClass.getContext().getLastNotificationUpdatedTime();
        showRateAppDialog();

        initInAppBilling();
        onManagerReady(this);

        handleManagerAndUiReady();
    }

    /**
     * Every call replaces the billing manager; onDestroy releases the current one.
     */
    private void initInAppBilling() {
        mBillingManager = new BillingManager(this);
    }


    /**
     * Schedules a subscription check 3000 ms after this call, on the UI thread, through the parent
     * view's message queue. The check queries SUBS SKU details and picks out the monthly and
     * annual entries. It then either checks active purchases (when no recent purchase is stored)
     * or starts the access-token → subscription-status chain (when one is stored). Every route can
     * end in showSaveSnackBar, which itself returns early when either SKU is already purchased.
     */
    public void handleManagerAndUiReady() {
        parent.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<String> skuList = new ArrayList<>();
                SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
                        // Any response code other than OK, a null list or an empty list ends the
                        // check silently, and no snackbar appears.
                        if (responseCode == BillingClient.BillingResponse.OK) {
                            if (skuDetails != null) {
                                if (skuDetails.size() > 0) {

                                    for (int i = 0; i < skuDetails.size(); i++) {
                                        SkuDetails mSkuDetails = skuDetails.get(i);
                                        if (mSkuDetails != null) {
                                            String sku = mSkuDetails.getSku();
                                            if (!TextUtils.isEmpty(sku)) {
                                                // SKUs are matched case-insensitively and any other
                                                // SKU is ignored. If the list held two entries for
                                                // the same SKU, the later one would overwrite the
                                                // earlier one.
                                                if (sku.equalsIgnoreCase(KeyConstant.SELLEVIA_MONTHLY)) {
                                                    monthlyDetails = skuDetails.get(i);
                                                } else if (sku.equalsIgnoreCase(KeyConstant.SELLEVIA_ANNUAL)) {
                                                    yearlyDetails = skuDetails.get(i);
                                                }
                                            }
                                        }
                                    }

                                    // Both plans must be present, because the snackbar shows the
                                    // monthly price and checks both SKUs for an existing purchase.
                                    if (monthlyDetails != null && yearlyDetails != null) {
                                        // An empty recent-purchase record means no purchase is
                                        // known locally. In that case the billing manager is asked
                                        // for active purchases of the monthly SKU's type, which is
                                        // the same SUBS type both SKUs were queried with.
                                        if (TextUtils.isEmpty(AppManager.getInstance().getRecentlyPurchaseDetails())) {
                                            mBillingManager.saveActivePurchaseData(monthlyDetails.getType(), new GetPurchaseList() {
                                                @Override
                                                public void onContinue(List<Purchase> list) {
                                                    if (list != null) {
                                                        // The snackbar is offered only for a non-null, empty
                                                        // purchase list. A null list, or a list with any
                                                        // purchase, shows nothing.
                                                        if (list.size() == 0) {
                                                            showSaveSnackBar(monthlyDetails, yearlyDetails);
                                                        }
                                                    }
                                                }
                                            });
                                        } else {
                                            if (homeViewModel != null) {
                                                // When the constants are available, only the token
                                                // is requested here. The snackbar decision then
                                                // moves to the observers in subscribeLiveData: the
                                                // token observer requests the subscription status,
                                                // and the status observer decides.
                                                if (CommonUtil.isAllConstantsAvailable()) {
                                                    homeViewModel.getAccessToken();

                                                } else {
                                                    showSaveSnackBar(monthlyDetails, yearlyDetails);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                // The initial empty skuList is replaced by the billing manager's subscription SKU
                // list before the asynchronous query; the listener above receives the result.
                skuList = mBillingProvider.getBillingManager().getSkus(BillingClient.SkuType.SUBS);
                mBillingProvider.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, skuDetailsListener);
            }
        }, 3000);
    }

    /**
     * Clears the player-loaded flag, stops the media service and releases the billing manager
     * before super.onDestroy. The media playback and its notification therefore end with the
     * activity.
     */
    @Override
    protected void onDestroy() {
        AppManager.getInstance().setPlayerViewLoaded(false);
        stopService(new Intent(getApplicationContext(), MediaPlayerService.class));
        if (mBillingManager != null) {
            mBillingManager.destroy();
        }
        CommonUtil.cancelNotification(this);
        super.onDestroy();
    }

    /**
     * Handle a notification that we are ready to be managed.
     * Used by classes which want to access to the billing client or in-app billing data.
     *
     * @param billingProvider The object which is ready.
     */
    public void onManagerReady(BillingProvider billingProvider) {
        mBillingProvider = billingProvider;
    }

    @Override
    public BillingManager getBillingManager() {
        return mBillingManager;
    }

    /**
     * Starts the tutorial activity with request code 0 and no options bundle.
     */
    public void callTutorial() {
        Intent tutorialIntent = new Intent(this, TutorialActivity.class);
        ActivityCompat.startActivityForResult(this, tutorialIntent, 0, null);
    }

    @Override
    public View setParentLayout() {
        return null;
    }

    /**
     * Each tab branch first checks the fragment currently in frame_container and returns true
     * early if it is already that tab's type, so re-selecting a tab does not stack a duplicate
     * fragment. Returning false for unknown ids tells the bar not to mark the item as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @SuppressLint("ResourceAsColor")
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            int id = item.getItemId();
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            if (currentFragment != null) {
                Log.d(TAG, "Fragment type : " + currentFragment.getClass().getCanonicalName());
            }
            if (id == R.id.navigation_category) {
                if (currentFragment != null) {
                    if (currentFragment instanceof CategoryFragment) {
                        return true;
                    }
                }

                if (appSettings != null) {
                    // The category fragment is pushed onto the back stack only when the fragment
                    // manager already reports back-stack entries. On a fresh start it replaces the
                    // container without an entry.
                    loadCategoryFragment(CommonUtil.hasBackStackEntries(getSupportFragmentManager()));
                }
                handleToolBar(true, false, false);
                return true;
            }

            if (id == R.id.navigation_player) {
                if (currentFragment != null) {
                    if (currentFragment instanceof PlayerFragment) {
                        return true;
                    }
                }
                // Tapping Player always loads a new player fragment unless one is already showing.
                // loadPlayerFragment decides whether to pass the selected voices.
                loadPlayerFragment();
                toolbarTitle.setText(getResources().getString(R.string.player));
                handleToolBar(false, true, false);
                return true;

            }

            if (id == R.id.navigation_mixes) {
                if (currentFragment != null) {
                    if (currentFragment instanceof MyMixFragment) {
                        return true;
                    }
                }
                toolbarTitle.setText(getResources().getString(R.string.my_mixes));
                loadMyMixes();
                // Resets the mixes icon that highlightMix may have turned red, so opening the tab
                // clears the highlight.
                normalizeMix();

                handleToolBar(false, true, false);
                return true;
            }

            if (id == R.id.navigation_settings) {
                if (currentFragment != null) {
                    if (currentFragment instanceof SettingsFragment) {
                        return true;
                    }
                }

                // Without appSettings the settings fragment is not loaded, but the title and
                // toolbar still switch. The previous fragment then stays under a "Settings" title.
                if (appSettings != null) {
                    loadSettingsFragment(appSettings);
                }
                toolbarTitle.setText(getResources().getString(R.string.settings));
                handleToolBar(false, true, false);
                return true;
            }

            return false;
        }
    };

    /**
     * Fragment.getTag() is null before the fragment is added, so the back-stack entry created here
     * has no name. The same holds for the other loaders that pass getTag() to addToBackStack.
     */
    private void loadMyMixes() {
        if (frameLayout != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new MyMixFragment();
            transaction.replace(R.id.frame_container, fragment);
            transaction.addToBackStack(fragment.getTag());
            transaction.commit();
        }
    }

    /**
     * Takes the clicked View as its only parameter and simply delegates to onBackPressed, so it
     * behaves exactly like the system back action.
     */
    public void onClickGoback(View view) {
        onBackPressed();
    }

    /**
     * Switches the toolbar between two modes. Home mode shows the logo image and the notification
     * button and hides the title and back button. Any other mode shows the title text and hides
     * the notification button.
     */
    public void handleToolBar(boolean isHomeFragment, boolean isBackVisible, boolean isNotificationVisible) {
        if (!isHomeFragment) {
            toolbarImage.setVisibility(View.GONE);
            toolbarTitle.setVisibility(View.VISIBLE);
            ibNotification.setVisibility(View.GONE);
            // The back button follows the third flag; the second flag is not used here
            if (isNotificationVisible) {
                backButton.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
            }
        } else {
            toolbarImage.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.GONE);
            backButton.setVisibility(View.GONE);
            ibNotification.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Takes categories and the voice library from appSettings language index 0 for English or
     * index 1 for Arabic. For example, with Arabic selected it reads getLanguages().get(1), so
     * Arabic needs at least two language entries. Any other language code leaves both fields as
     * they were. appSettings must be non-null. toAdd decides whether the replacement gets a
     * back-stack entry.
     */
    public void loadCategoryFragment(boolean toAdd) {
        if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
            category = appSettings.getLanguages().get(0).getSettings().getCategories();
            voiceLibrary = appSettings.getLanguages().get(0).getSettings().getVoiceLibrary();
            AppClass.getContext().setLanguageFromSettings(KeyConstant.LANGUAGE_EN);
        } else if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_AR)) {
            category = appSettings.getLanguages().get(1).getSettings().getCategories();
            voiceLibrary = appSettings.getLanguages().get(1).getSettings().getVoiceLibrary();
            AppClass.getContext().setLanguageFromSettings(KeyConstant.LANGUAGE_AR);

        }
        // frameLayout is set in initView. Until then, the language data is still updated but no
        // fragment transaction runs.
        if (frameLayout != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment mCategoryFragment = CategoryFragment.newInstance();
            transaction.replace(R.id.frame_container, mCategoryFragment);
            if (toAdd) {
                transaction.addToBackStack(mCategoryFragment.getTag());
            }
            transaction.commit();
        }
    }

    /**
     * highlightMix and normalizeMix swap the mixes icon between its red and normal drawables. Both
     * are no-ops before initView has found the navigation bar.
     */
    public void highlightMix() {
        if (navigation != null) {
            navigation.getMenu().findItem(R.id.navigation_mixes).setIcon(getDrawable(R.drawable.ic_my_mixes_red));
        }
    }

    public void normalizeMix() {
        if (navigation != null) {
            navigation.getMenu().findItem(R.id.navigation_mixes).setIcon(getDrawable(R.drawable.my_mixes));
        }
    }

    /**
     * The badge is refreshed on every resume because notifications may have been saved while the
     * activity was in the background. The receiver is registered for both the push and the
     * download actions.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setBadge();
        IntentFilter filter = new IntentFilter(KeyConstant.PUSH_NOTIFICATION);
        filter.addAction(KeyConstant.DOWNLOAD_NOTIFICATION);
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, filter);
    }

    /**
     * Unregistering before super.onPause pairs each registration in onResume with one removal, so
     * the receiver is never registered twice.
     */
    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
        super.onPause();
    }

    /**
     * Only request code 101 is forwarded, and only to the fragment tagged "VoiceListing" (the tag
     * set in loadVoiceListingFragment). Other codes get just the default handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            VoiceListingFragment mVoiceListingFragment = (VoiceListingFragment) getSupportFragmentManager().findFragmentByTag("VoiceListing");
            if (mVoiceListingFragment != null) {
                mVoiceListingFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * If either storage permission is already held, the list is refreshed and the download starts
     * at once with the voice's audio URL and fileId as task arguments. Otherwise the request is
     * saved in fields and both permissions are asked for. On grant the saved download starts; on
     * denial the voice is deselected in the listing.
     */
    private void downloadFile(final Voice voice, String fileId, final ImageView imageView) {
        if (CommonUtil.checkIfAlreadyhavePermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || CommonUtil.checkIfAlreadyhavePermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            refreshAdapterView();
            // THREAD_POOL_EXECUTOR lets several downloads run in parallel instead of queueing on
            // AsyncTask's default serial executor. Results come back through onTaskCompleted or
            // onTaskFailed.
            new DownloadFile(this, this, voice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, voice.getAudioFile(), fileId);
        } else {
            audioUrl = voice.getAudioFile();
            selectedAudioId = fileId;
            selectedVoice = voice;
            List<String> permissionFields = new ArrayList<>();
            permissionFields.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionFields.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            requestPermission(permissionFields, new PermissionRequestCallback() {
                @Override
                public void permissionRequestCompleted(boolean hasPermission) {
                    if (hasPermission) {
                        refreshAdapterView();
                        // Reads the values saved in the fields above rather than the method
                        // arguments, because this callback runs later, after the permission
                        // dialog.
                        new DownloadFile(MainActivity.this, MainActivity.this, selectedVoice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audioUrl, selectedAudioId);
                    } else {
                        // Uses the captured voice parameter to clear the selection.
                        // changeSelection then asks the listing fragment to redraw that voice.
                        voice.setSelected(false);
                        changeSelection(voice);
                    }
                }
            });
        }
    }

    /**
     * Returns the text after the last slash. For example, "a/b/c.mp3" gives "c.mp3", and a string
     * without a slash is returned whole. Because split drops trailing empty strings, "a/b/" gives
     * "b".
     */
    private String getAudioId(String audioFile) {
        String[] sp = audioFile.split("/");
        return sp[sp.length - 1];

    }


    /**
     * The voice type is set before anything else because onTaskCompleted and onTaskFailed use it
     * to choose the primary or secondary callback. A voice whose downloaded flag is not 1 is
     * downloaded only when online and not already selected. Downloaded voices go straight to the
     * listing fragment with both trailing flags false.
     */
    @Override
    public void onPrimaryVoiceSelection(boolean isPlay, Voice voice, ImageView imageView) {
        voice.setVoiceType(KeyConstant.PRIMARY_VOICETYPE);
        //not downloaded yet
        if (voice.isDownloaded() != 1) {
            if (AppClass.getContext().isInternetConnected()) {
                // A voice that is already marked selected does not start a second download.
                if (!voice.isSelected()) {
                    downloadFile(voice, getAudioId(voice.getAudioFile()), imageView);
                }
            } else {
                CommonUtil.noInternetAlert(MainActivity.this);
            }
        } else {
            VoiceListingFragment mVoiceListingFragment = (VoiceListingFragment) getSupportFragmentManager().findFragmentByTag("VoiceListing");
            if (mVoiceListingFragment != null) {
                mVoiceListingFragment.onPrimaryVoiceSelection(isPlay, voice, false, false);
            }
        }
    }

    /**
     * Mirrors onPrimaryVoiceSelection, except that the voice is marked secondary and is forwarded
     * through the listing fragment's secondary callback.
     */
    @Override
    public void onSecondaryVoiceSelection(boolean isPlay, Voice voice, ImageView imageView) {
        voice.setVoiceType(KeyConstant.SECONDARY_VOICETYPE);
        if (voice.isDownloaded() != 1) {
            if (AppClass.getContext().isInternetConnected()) {
                if (!voice.isSelected()) {
                    downloadFile(voice, getAudioId(voice.getAudioFile()), imageView);
                }
            } else {
                CommonUtil.noInternetAlert(MainActivity.this);
            }
        } else {
            VoiceListingFragment mVoiceListingFragment = (VoiceListingFragment) getSupportFragmentManager().findFragmentByTag("VoiceListing");
            if (mVoiceListingFragment != null) {
                mVoiceListingFragment.onSecondaryVoiceSelection(isPlay, voice, false, false);
            }
        }
    }

    /**
     * Marks the voice downloaded, removes it from AppManager's list and points its audioFile at
     * the app's internal files directory. For example, fileName "x.mp3" becomes
     * filesDir/AUDIO_LOCATION/x.mp3. The database record for the same file stores a path under the
     * external storage root. The listing fragment is then told to select and play the voice,
     * choosing the primary or secondary callback by voice type.
     */
    @Override
    public void onTaskCompleted(Voice voice, String fileName) {
        voice.setDownloaded(1);
        AppManager.getInstance().removeFromList(voice);
        voice.setAudioFile(getApplicationContext().getFilesDir().getAbsolutePath() + File.separator + KeyConstant.AUDIO_LOCATION + "/" + fileName);
        String externalAudioPath = Environment.getExternalStorageDirectory() + "/" + KeyConstant.AUDIO_LOCATION + "/" + fileName;
        AudioData audioData = new AudioData(fileName, externalAudioPath, 1);
        DbFactory.getInstance(MainActivity.this).saveAudioFile(audioData);
        VoiceListingFragment mVoiceListingFragment = (VoiceListingFragment) getSupportFragmentManager().findFragmentByTag("VoiceListing");
        if (mVoiceListingFragment != null) {
            if (voice.getVoiceType().equals(KeyConstant.PRIMARY_VOICETYPE)) {
                mVoiceListingFragment.onPrimaryVoiceSelection(true, voice, true, true);
            } else {
                mVoiceListingFragment.onSecondaryVoiceSelection(true, voice, true, true);
            }
        }

    }

    /**
     * Resets the voice to not downloaded and not selected and removes it from AppManager's list.
     * The failure toast and the listing callback (isPlay false, last flag false) happen only while
     * the "VoiceListing" fragment exists.
     */
    @Override
    public void onTaskFailed(Voice voice, String fileName) {
        voice.setDownloaded(0);
        voice.setSelected(false);
        AppManager.getInstance().removeFromList(voice);
        VoiceListingFragment mVoiceListingFragment = (VoiceListingFragment) getSupportFragmentManager().findFragmentByTag("VoiceListing");
        if (mVoiceListingFragment != null) {
            if (voice.getVoiceType().equals(KeyConstant.PRIMARY_VOICETYPE)) {
                // The voice title is formatted into the failure string's placeholder, so the toast
                // names the voice that failed.
                CommonUtil.makeToastLong(this, String.format(getString(R.string.therapy_voice_download_failed), voice.getTitle()));
                mVoiceListingFragment.onPrimaryVoiceSelection(false, voice, true, false);
            } else {
                CommonUtil.makeToastLong(this, String.format(getString(R.string.therapy_voice_download_failed), voice.getTitle()));
                mVoiceListingFragment.onSecondaryVoiceSelection(false, voice, true, false);
            }
        }
    }

    /**
     * changeSelection and refreshAdapterView only delegate to the fragment tagged "VoiceListing"
     * and do nothing when it is not in the fragment manager.
     */
    private void changeSelection(Voice voice) {
        VoiceListingFragment mVoiceListingFragment = (VoiceListingFragment) getSupportFragmentManager().findFragmentByTag("VoiceListing");
        if (mVoiceListingFragment != null) {
            mVoiceListingFragment.changeSelection(voice);
        }

    }

    private void refreshAdapterView() {
        VoiceListingFragment mVoiceListingFragment = (VoiceListingFragment) getSupportFragmentManager().findFragmentByTag("VoiceListing");
        if (mVoiceListingFragment != null) {
            mVoiceListingFragment.displayDownloadStatus();
        }
    }

    /**
     * toolbarTitle is assigned in initView, so calling this earlier would throw a
     * NullPointerException.
     */
    public void setToolbarTitle(String title) {
        this.toolbarTitle.setText(title);
    }


    /**
     * Needs a voiceLibrary, which only loadCategoryFragment sets (for English or Arabic). Until
     * then the call does nothing. The tag "VoiceListing" is the one that permission results,
     * download callbacks and selection changes look up.
     */
    public void loadVoiceListingFragment(Category category) {
        if (frameLayout != null && voiceLibrary != null) {
            VoiceListingFragment voiceListingFragment = VoiceListingFragment.newInstance(category);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, voiceListingFragment, "VoiceListing");
            transaction.addToBackStack("VoiceListing");
            transaction.commit();
        }
    }

    public void loadChangeLanguageFragment() {
        if (frameLayout != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment languageFragment = new ChangeLanguageFragment();
            transaction.replace(R.id.frame_container, languageFragment);
            transaction.addToBackStack(languageFragment.getTag());
            transaction.commit();
        }
    }

    /**
     * English uses the English terms text, and every other language uses the Arabic one.
     * appSettings is read without a null check.
     */
    public void loadTermsNConditions() {
        if (frameLayout != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            String content = "";
            if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                content = appSettings.getTermsAndConditions();
            } else {
                content = appSettings.getTerms_and_conditions_ar();
            }
            Fragment genericWebView = GenericWebView.newInstance(getResources().getString(R.string.terms_and_conditions), content, "Terms And Conditions");
            transaction.replace(R.id.frame_container, genericWebView);
            transaction.addToBackStack(genericWebView.getTag());
            transaction.commit();
        }

    }

    /**
     * Chooses the privacy-policy text the same way as loadTermsNConditions: English for
     * LANGUAGE_EN, Arabic for everything else.
     */
    public void loadPrivacyPolicy() {
        if (frameLayout != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            String content = "";
            if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                content = appSettings.getPrivacy_policy_en();
            } else {
                content = appSettings.getPrivacy_policy_ar();
            }
            Fragment genericWebView = GenericWebView.newInstance(getResources().getString(R.string.privacy_policy), content, "Privacy Policy");
            transaction.replace(R.id.frame_container, genericWebView);
            transaction.addToBackStack(genericWebView.getTag());
            transaction.commit();
        }
    }

    /**
     * Passes an empty title with the language-matched about text.
     */
    public void loadAbout() {
        if (frameLayout != null) {
            String content = "";
            if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                content = appSettings.getAboutEn();
            } else {
                content = appSettings.getAboutAr();
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment genericWebView = GenericWebView.newInstance("", content, "About App");
            transaction.replace(R.id.frame_container, genericWebView);
            transaction.addToBackStack(genericWebView.getTag());
            transaction.commit();
        }

    }

    /**
     * Passes the English terms value whatever the language, together with the privacy policy that
     * matches the selected language.
     */
    private void loadSettingsFragment(SettingsResponse settings) {
        if (frameLayout != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment loadSettings;
            String privacyPolicy = "";
            if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                privacyPolicy = settings.getPrivacy_policy_en();
            } else {
                privacyPolicy = settings.getPrivacy_policy_ar();
            }
            loadSettings = SettingsFragment.newInstance(settings.getTermsAndConditions(), privacyPolicy);
            transaction.replace(R.id.frame_container, loadSettings);
            transaction.addToBackStack(loadSettings.getTag());
            transaction.commit();
        }
    }

    /**
     * Each call pushes a new notification list fragment, whether the tap came from the toolbar
     * button or from the launch-intent handling in subscribeLiveData.
     */
    public void loadNotificationsFragment() {
        if (frameLayout != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment notificationFragment = new NotificationListFragment();
            transaction.replace(R.id.frame_container, notificationFragment);
            transaction.addToBackStack(notificationFragment.getTag());
            transaction.commit();
        }
    }

    /**
     * Passes the selected primary and background voices only when both are set. If either one is
     * missing, the fragment gets two nulls.
     */
    public void loadPlayerFragment() {
        PlayerFragment playerFragment;
        if (AppManager.getInstance().getSelectedPrimaryVoice() != null && AppManager.getInstance().getSelectedBgVoice() != null) {
            playerFragment = PlayerFragment.newInstance(true, false, AppManager.getInstance().getSelectedPrimaryVoice(), AppManager.getInstance().getSelectedBgVoice());
        } else {
            playerFragment = PlayerFragment.newInstance(true, false, null, null);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, playerFragment, PLAYERFRAGMENT_TAG);
        transaction.addToBackStack(PLAYERFRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * setSelectedItemId also calls the navigation listener, so this loads the matching tab unless
     * its fragment is already showing.
     */
    public void setBottomHighLighted(int tag) {
        navigation.setSelectedItemId(tag);
    }

    /**
     * showMediaNotification and showMediaPauseNotification start MediaPlayerService with the
     * action strings "action_play" and "action_pause".
     */
    public void showMediaNotification() {
        Intent serviceIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        serviceIntent.setAction("action_play");
        startService(serviceIntent);
    }

    public void showMediaPauseNotification() {
        Intent serviceIntent = new Intent(getApplicationContext(), MediaPlayerService.class);
        serviceIntent.setAction("action_pause");
        startService(serviceIntent);
    }

    /**
     * Reads the local database for unread notifications and switches between the badge and plain
     * notification icons. It is called on resume and after each notification response is saved.
     */
    public void setBadge() {
        if (DbFactory.getInstance(MainActivity.this).isUnreadNotificationPresent()) {
            ibNotification.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_notification_badge));

        } else {
            ibNotification.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_notifications));
        }
    }

    /**
     * Called from initView, so every setup of this activity's views is recorded by
     * RateThisApp.onCreate and counts toward the launch criterion.
     */
    public void showRateAppDialog() {
        // Configure the rating criteria
        RateThisApp.init(new RateThisApp.Config(3, 5));

        //Init rateThisApp
        RateThisApp.onCreate(this);

        // Show the rate dialog if the criteria are satisfied
        RateThisApp.showRateDialogIfNeeded(this);
    }

    /**
     * The time is sent as the request parameter. The response's own time is then stored in
     * subscribeLiveData for the next request.
     */
    public void loadNotificationList(String time) {
        if (notificationViewModel != null) {
            RequestParams mGenericRequest = new RequestParams();
            mGenericRequest.setTime(time);
            notificationViewModel.getNotifications(mGenericRequest);
        }
    }

    /**
     * Registers every observer: notification responses are saved and refreshed, notification
     * errors still honour a notification launch, referral data is cached, and the token →
     * subscription-status chain started from handleManagerAndUiReady is completed.
     */
    @Override
    public void subscribeLiveData() {
        notificationViewModel.getNotificationResponseMutableLiveData().observe(this, new Observer<NotificationResponse>() {
            @Override
            public void onChanged(@Nullable NotificationResponse notificationResponse) {
                if (notificationResponse != null) {
                    List<Notification> notifications = notificationResponse.getNotifications();
                    if (notifications != null && notifications.size() > 0) {
                        for (int i = 0; i < notifications.size(); i++) {
                            // Each notification in the response is saved separately. An empty or
                            // null list saves nothing but still updates the time and badge below.
                            DbFactory.getInstance(MainActivity.this).saveNotificationData(notifications.get(i));
                        }
                    }
                    // The server-supplied time becomes the stored last-updated time. The next
                    // push-triggered loadNotificationList sends it as the request time.
                    AppClass.getContext().setNotificationUpdatedTime(notificationResponse.getTime());
                    if (!pushReceived) {
                        if (getIntent().getExtras() != null) {
                            if (getIntent().getExtras().getBoolean(KeyConstant.FROM_NOTIFICATION)) {
                                loadNotificationsFragment();
                                // Removing the extra makes the launch-from-notification handling
                                // run only once, even though the observer fires on every later
                                // response.
                                getIntent().removeExtra(KeyConstant.FROM_NOTIFICATION);
                            }
                        }
                    }
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
                    // A notification list that is already on screen reloads its data instead of
                    // being replaced.
                    if (fragment instanceof NotificationListFragment) {
                        ((NotificationListFragment) fragment).refreshData();
                    }
                    setBadge();
                }
            }
        });

        // Even when the request fails, a launch from a notification still opens the list once.
        // This path does not check pushReceived.
        notificationViewModel.notificationResponseError.observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                if (getIntent().getExtras() != null) {
                    if (getIntent().getExtras().getBoolean(KeyConstant.FROM_NOTIFICATION)) {
                        loadNotificationsFragment();
                        getIntent().removeExtra(KeyConstant.FROM_NOTIFICATION);
                    }
                }
            }
        });

        subscribeAppReferal();

        if (homeViewModel != null) {
            homeViewModel.getStringMutableLiveData().observe(this, new Observer<String>() {
                @Override
                public void onChanged(@Nullable String token) {
                    // Empty tokens are ignored, so no status request is made and no snackbar
                    // follows from this branch.
                    if (!TextUtils.isEmpty(token)) {
                        googleDevApiAccessToken = token;
                        homeViewModel.getSubscriptionStatus(token);
                    }
                }
            });

            homeViewModel.getSubscriptionStatusMutableLiveData().observe(this, new Observer<Resource>() {
                @Override
                public void onChanged(@Nullable Resource resource) {
                    // The status is acted on only after the delayed SKU query has found both
                    // plans; otherwise the response is ignored.
                    if (monthlyDetails != null && yearlyDetails != null) {
                        if (resource != null) {
                            appManagerInstance.setExpiryTimeOfRecentPuchase(resource.getExpiryTimeMillis());
                            String recentPurchaseData = AppManager.getInstance().getRecentlyPurchaseDetails();
                            Gson gson = new Gson();
                            // The recent-purchase JSON is parsed into PurchaseData to read its
                            // product id. In the flow started by handleManagerAndUiReady, this
                            // only runs after that record was found non-empty.
                            PurchaseData pruchaseDetails = gson.fromJson(recentPurchaseData, PurchaseData.class);
                            String productId = pruchaseDetails.getProductId();
                            // An account on hold marks payment as not made and shows the hold
                            // alert for the purchased product instead of the snackbar.
                            if (resource.isAccountHold()) {
                                AppManager.getInstance().setPaymentStatus(false);
                                CommonUtil.showAccountOnHoldAlert(productId, MainActivity.this);
                            } else {
                                // When the active purchase is the annual plan, the subscription is
                                // cancelled with the stored access token, and the snackbar is
                                // offered after either outcome. Otherwise the snackbar is offered
                                // at once. showSaveSnackBar still returns early if either plan
                                // counts as already purchased.
                                if (productId.equals(yearlyDetails.getSku()) && resource.isActive()){
                                    HelperApis helperApis = new HelperApis();
                                    helperApis.cancelSubscription(googleDevApiAccessToken, new CommonCallback() {
                                        @Override
                                        public void onFailure(Object object) {
                                            showSaveSnackBar(monthlyDetails,yearlyDetails);
                                        }

                                        @Override
                                        public void onSuccess(Object object) {
                                            showSaveSnackBar(monthlyDetails,yearlyDetails);
                                        }
                                    });
                                }else {
                                    showSaveSnackBar(monthlyDetails, yearlyDetails);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns early unless both plans are known and neither is already purchased. It then builds
     * an indefinite snackbar with a custom view, wires its buttons and lets
     * showSnackBarEveryThreeTimes decide whether it is shown.
     */
    public void showSaveSnackBar(final SkuDetails monthlyDetails, final SkuDetails yearlyDetails) {

        if (monthlyDetails == null)
            return;

        if (yearlyDetails == null)
            return;

        if (mBillingManager.isAlreadyPurchased(monthlyDetails))
            return;

        if (mBillingManager.isAlreadyPurchased(yearlyDetails))
            return;

        // The snackbar is created with empty text and its text view hidden, so only the custom
        // view added below is visible.
        final Snackbar snackbar = Snackbar.make(parent, "", Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        TextView textView = snackbarLayout.findViewById(R.id.snackbar_text);
        textView.setVisibility(View.INVISIBLE);
        View snackView;

        // With no cached referral response, the flag stays 0. Otherwise it is parsed from the
        // cached free-period value: "0" gives the refer-a-friend layout, and a value such as "1"
        // gives the plain purchase layout. A non-numeric value would throw NumberFormatException.
        int availabilityFlag = 0;

        if (appManagerInstance.getAppRefferalResponseCache() != null) {
            availabilityFlag = Integer.parseInt(appManagerInstance.getAppRefferalResponseCache().getData().getFreePeriodAvailability());
        }

        if (availabilityFlag == 0) {
            LayoutInflater layoutInflater = getLayoutInflater();
            snackView = layoutInflater.inflate(R.layout.layout_initial_with_refer, null);
            Button btnRefer = snackView.findViewById(R.id.btn_refer);
            TextView tvReferText = snackView.findViewById(R.id.tv_refer_text);
            btnRefer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    referApp();
                }
            });

            // The referral text is chosen like the other language-specific content: English for
            // LANGUAGE_EN, Arabic for any other selection. appSettings is read without a null
            // check.
            String referralInfoEn = appSettings.getReferralInfoEn();
            String referralInfoAr = appSettings.getReferralInfoAr();
            if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                tvReferText.setText(referralInfoEn);
            } else {
                tvReferText.setText(referralInfoAr);
            }

        } else {
            LayoutInflater layoutInflater = getLayoutInflater();
            snackView = layoutInflater.inflate(R.layout.layout_initial_puchase, null);
        }

        // Both layouts must contain these ids. findViewById would otherwise return null, and the
        // setText or listener calls below would throw.
        SimpleDraweeView primaryImage = snackView.findViewById(R.id.img_primary_voice);
        SimpleDraweeView bgImage = snackView.findViewById(R.id.img_background_voice);
        TextView tvTerms = snackView.findViewById(R.id.tv_terms);
        TextView tvPolicy = snackView.findViewById(R.id.tv_privacy_policy);
        Button btnSubscribe = snackView.findViewById(R.id.btn_subscribe1);
        Button btnRestorePurchase = snackView.findViewById(R.id.btn_restore_purchase);
        final String price = monthlyDetails.getPrice();

        // The monthly price is bolded and followed by the localised per-month text. For example, a
        // price of "4.99" shows "<b>4.99</b> " plus that text.
        btnSubscribe.setText(Html.fromHtml("<b>" + price + "</b> " + getString(R.string.per_month)));

        ImageButton imgBtnClose = snackView.findViewById(R.id.ib_close);
        imgBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        btnRestorePurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.addUserClick("User Clicked Restore Purchase");
                restorePurchase();
            }
        });

        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subscription details popup comes first. Only its continue callback dismisses
                // the snackbar and starts the monthly purchase flow, and only when both the SKU
                // and its type are non-empty.
                CommonUtil.showSubscriptionDetailsPopup(MainActivity.this, price, new AlertCallback() {
                    @Override
                    public void onContinue(Object acall) {
                        EventTracker.addUserClick("User Clicked Monthly Subscribe");
                        snackbar.dismiss();
                        if (!TextUtils.isEmpty(monthlyDetails.getSku()) && !TextUtils.isEmpty(monthlyDetails.getType())) {
                            mBillingProvider.getBillingManager().startPurchaseFlow(monthlyDetails.getSku(), monthlyDetails.getType(), new BillingManager.PurchasesUpdatedListener() {
                                @Override
                                public void onPurchaseUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                                    // OK and ITEM_ALREADY_OWNED both store the first purchase's
                                    // time and original JSON and set payment status to true. Only
                                    // OK is tracked as a success event. Any other code sets
                                    // payment status to false.
                                    if (responseCode == BillingClient.BillingResponse.OK) {
                                        EventTracker.inAppPurchase("Success");
                                        EventTracker.inAppPurchaseMonthlySubscription("Success");
                                        if (purchases != null && purchases.size() > 0) {
                                            AppManager.getInstance().setPaymentMade(purchases.get(0).getPurchaseTime());
                                            AppManager.getInstance().setRecentlyPurchaseDetails(purchases.get(0).getOriginalJson());
                                            AppManager.getInstance().setPaymentStatus(true);
                                        }
                                    } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                                        if (purchases != null && purchases.size() > 0) {
                                            AppManager.getInstance().setPaymentMade(purchases.get(0).getPurchaseTime());
                                            AppManager.getInstance().setRecentlyPurchaseDetails(purchases.get(0).getOriginalJson());
                                            AppManager.getInstance().setPaymentStatus(true);
                                        }
                                    } else {
                                        AppManager.getInstance().setPaymentStatus(false);
                                        EventTracker.inAppPurchase("Failure");
                                    }
                                }
                            });
                        }
                    }
                }, true);
            }
        });

        // The terms and privacy links open GenericWebViewActivity with a localised title and the
        // language-matched URL. Both do nothing when appSettings is null.
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appSettings != null) {
                    Intent intentRedirect = new Intent(MainActivity.this, GenericWebViewActivity.class);
                    intentRedirect.putExtra(KeyConstant.WEBVIEW_TITLE, MainActivity.this.getResources().getString(R.string.terms_and_conditions));
                    String termsUrl = "";
                    if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                        termsUrl = appSettings.getTermsAndConditions();
                    } else {
                        termsUrl = appSettings.getTerms_and_conditions_ar();
                    }
                    intentRedirect.putExtra(KeyConstant.WEBVIEW_URL, termsUrl);
                    startActivity(intentRedirect);
                }
            }
        });

        tvPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appSettings != null) {
                    Intent intentRedirect = new Intent(MainActivity.this, GenericWebViewActivity.class);
                    intentRedirect.putExtra(KeyConstant.WEBVIEW_TITLE, MainActivity.this.getResources().getString(R.string.privacy_policy));
                    String privacyPolicyUrl = "";
                    if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                        privacyPolicyUrl = appSettings.getPrivacy_policy_en();
                    } else {
                        privacyPolicyUrl = appSettings.getPrivacy_policy_ar();
                    }
                    intentRedirect.putExtra(KeyConstant.WEBVIEW_URL, privacyPolicyUrl);
                    startActivity(intentRedirect);
                }
            }
        });


        // Removing the padding and inserting the custom view at index 0 lets it fill the snackbar
        // in front of the hidden default content.
        snackbarLayout.setPadding(0, 0, 0, 0);
        snackbarLayout.addView(snackView, 0);

        // Whether the snackbar is actually shown is decided here. The layout listener below is
        // attached either way.
        showSnackBarEveryThreeTimes(snackbar);

        // When the layout pass comes, the snackbar's CoordinatorLayout behaviour is replaced so it
        // cannot be swiped away. The listener then removes itself, so this runs only once.
        snackbarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams lp = snackbarLayout.getLayoutParams(); // modified snackBar layout params

                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    // disable swipe-to-dismiss
                    ((CoordinatorLayout.LayoutParams) lp).setBehavior(new MainActivity.DisableSwipeBehavior());
                    snackbarLayout.setLayoutParams(lp);
                }

                snackbarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Refuses every swipe, so the snackbar can be closed only by its close button or by the
     * subscribe flow dismissing it.
     */
    public class DisableSwipeBehavior extends SwipeDismissBehavior<Snackbar.SnackbarLayout> {
        @Override
        public boolean canSwipeDismissView(@NonNull View child) {
            return false;
        }
    }

    /**
     * When the "POPUP_COUNT" preference is absent, only setSnackBarShowCount runs and nothing is
     * shown. When it is present, the count is updated, and the snackbar appears only if the count
     * then equals exactly 3. The key is removed at that point, so the next call starts again at
     * the absent branch.
     */
    private void showSnackBarEveryThreeTimes(Snackbar snackbar) {
        if (!Preferences.has_value("POPUP_COUNT")) {
            AppManager.getInstance().setSnackBarShowCount();
        } else {
            AppManager.getInstance().updateViewCount("POPUP_COUNT");
            if (AppManager.getInstance().getSnackBarShowCount() == 3) {
                snackbar.show();
                Preferences.remove_value("POPUP_COUNT");

            }
        }
    }

    /**
     * Caches each non-null referral response in AppManager. showSaveSnackBar reads that cache to
     * choose a layout, and referApp reads it for the user's code.
     */
    private void subscribeAppReferal() {
        appReferalViewModel.getAppReferralMutableLiveData().observe(this, new Observer<AppReferral>() {
            @Override
            public void onChanged(@Nullable AppReferral appReferral) {
                if (appReferral != null) {
                    appManagerInstance.getAppRefferalResponseCache();
                    appManagerInstance.setAppRefferalResponseCache(appReferral);
                    Log.d("subscribeAppReferal", appManagerInstance.getAppRefferalResponseCache() + "");
                }
            }
        });

    }

    /**
     * The click is tracked first. Nothing else happens unless both the referral and settings
     * caches exist. Every "<code>" in the language-matched message is replaced with the user's
     * referral code; for example, "Join with <code>" and code "AB12" give "Join with AB12". The
     * text is shared through a chooser. A missing code or either message shows a toast instead.
     */
    public void referApp() {
        AppReferral appReferral = appManagerInstance.getAppRefferalResponseCache();
        SettingsResponse settingsResponse = appManagerInstance.getSettingsResponseCache();
        EventTracker.addUserClick("User Clicked on Refer to a Friend");
        if (appReferral != null && settingsResponse != null) {
            if (!TextUtils.isEmpty(appReferral.getData().getUserReferralCode()) && !TextUtils.isEmpty(settingsResponse.getReferralMessageEN()) && !TextUtils.isEmpty(settingsResponse.getReferralMessageAR())) {
                String userReferalCode = appReferral.getData().getUserReferralCode();
                String referMessage = "";
                if (AppClass.getContext().getSelectedLanguage().equals(KeyConstant.LANGUAGE_EN)) {
                    referMessage = settingsResponse.getReferralMessageEN();
                } else {
                    referMessage = settingsResponse.getReferralMessageAR();
                }

                String rawMessage = referMessage.replaceAll("<code>", userReferalCode);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, rawMessage);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.refer_a_friend)));
            } else {
                CommonUtil.makeToast(this, getResources().getString(R.string.referal_code_missing));
            }
        }

    }

    /**
     * getPackageInfo throws NameNotFoundException when WhatsApp is not installed, and the catch
     * shows an error toast. Otherwise the number comes from settings, or from the defaultNo string
     * resource when that is empty, and a send link with empty text is opened.
     */
    public void openWhatsApp() {
        String toNumber;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            if (info != null) {

                if (!TextUtils.isEmpty(appSettings.getWhatsapp())) {
                    toNumber = appSettings.getWhatsapp();
                } else {
                    toNumber = getString(R.string.defaultNo);
                }

                Log.d("toNumber", toNumber + "");

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + toNumber + "&text="));
                startActivity(intent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            String whatsAppError = getResources().getString(R.string.whatsApp_error);
            Toast.makeText(this, whatsAppError, Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Shows a progress dialog and queries SUBS SKU details; the dialog is dismissed as soon as any
     * response arrives. Unlike handleManagerAndUiReady, the plans are taken by position: the first
     * entry is treated as monthly and the second as yearly, so at least two entries are required.
     * Restoration succeeds if either plan counts as already purchased. Any other response is
     * turned into a message by CommonUtil.getInAppPurchaseCode.
     */
    public void restorePurchase() {
        CommonUtil.showProgressDialog(this);
        List<String> skuList = new ArrayList<>();
        SkuDetailsResponseListener skuDetailsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
                CommonUtil.dismissDialog();
                if (responseCode == BillingClient.BillingResponse.OK && skuDetails != null && skuDetails.size() > 1) {
                    try {
                        SkuDetails monthlyDetails = skuDetails.get(0);
                        SkuDetails yearlyDetails = skuDetails.get(1);
                        if (mBillingManager.isAlreadyPurchased(monthlyDetails) || mBillingManager.isAlreadyPurchased(yearlyDetails)) {
                            EventTracker.restorePurchase("Success");
                            CommonUtil.showSnackBar(MainActivity.this, parent, getResources().getString(R.string.restoration_completed));
                        } else {
                            EventTracker.restorePurchase("Failure");
                            CommonUtil.showSnackBar(MainActivity.this, parent, MainActivity.this.getString(R.string.couldnt_restore_purchase));
                        }
                    } catch (Exception e) {
                        // Exceptions from the purchase checks are only printed, so the user then
                        // sees no result snackbar.
                        e.printStackTrace();
                    }
                } else {
                    EventTracker.restorePurchase("Failure");
                    String error = CommonUtil.getInAppPurchaseCode(responseCode, MainActivity.this);
                    CommonUtil.showSnackBar(MainActivity.this, parent, error);
                }
            }
        };

        // Goes through mBillingProvider, so onManagerReady must have run before a restore is
        // started.
        skuList = mBillingProvider.getBillingManager().getSkus(BillingClient.SkuType.SUBS);
        mBillingProvider.getBillingManager().querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, skuDetailsListener);
    }
}
