/*
 * Hosts the guide screen as a stack of fragments and drives navigation, favorites, consent-gated
 * ad startup and forced in-app updates. The private list fragments mirrors every fragment pushed
 * through addFragment, with the top one last, and each push also adds one fragment back stack
 * entry that removeFragment later pops, so the two must always change together. Drawer menu
 * choices are stored in selectedMenuId when tapped and acted on only once the drawer has finished
 * closing. The toolbar title and the drawer icon versus up arrow are recomputed from the stack
 * depth after every push or pop, with depth 1 counting as the root screen.
 */
package com.zenmedor.tvguide;

import app.tv.AppUtils;
import app.tv.Channel;
import guide.GuideFragment;
import guide.GuideFragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements GuideFragment.OnItemActionListener {
    private static final String TAG = AppUtils.buildTag(MainActivity.class);
    /**
     * Stack of pushed fragments in push order; the last element is the visible top, and it is
     * guarded by its own lock on every read and write.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private ConsentInformation consentInformation;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    /**
     * Id of the drawer item tapped most recently, or -1 when no drawer action is pending;
     * onDrawerClosed consumes it and resets it.
     */
    private int selectedMenuId = -1;

    private boolean listMode = false;

    /**
     * Set the first time ads are started, so the consent callback and the direct check in
     * checkConsentAndInitAds together start the ads SDK at most once.
     */
    private final AtomicBoolean adsStarted = new AtomicBoolean(false);

    private void addFragment(Fragment fragment) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragments, fragment, null);
        // Making the new fragment the primary navigation fragment and recording a back stack entry
        // pairs with the popBackStack in removeFragment, one entry per pushed fragment.
        ft.setPrimaryNavigationFragment(fragment);
        ft.addToBackStack(null);
        ft.commit();

        synchronized(this.fragments) {
           this.fragments.add(fragment);
        }
        updateDrawerToggle();
    }

    private void checkAppUpdates() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        // Runs asynchronously; only the success path is handled, so a failed lookup simply skips
        // the update check.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener((appUpdateInfo) -> startUpdateFlow(appUpdateManager, appUpdateInfo));
    }

    private void checkConsentAndInitAds() {
        final ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation = UserMessagingPlatform.getConsentInformation(this);

        final int cstatus = consentInformation.getConsentStatus();
        Log.d(TAG, "checkConsentAndInitAds: consent status = " + cstatus);
        // The update is asynchronous, and its callback may show the form, after which
        // onConsentFormDismissed can start ads.
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {        // The consent information state was updated.
                    showConsentForm();
                },
                MainActivity::logConsentError
        );

        // Checked right away against the consent state already stored on the device, so a user who
        // consented earlier gets ads started without waiting for the update; initAds ignores the
        // second call that may come later.
        if (consentInformation.canRequestAds()) {
            Log.d(TAG, "checkConsentAndInitAds: can request ads");
            initAds();
        } else {
            Log.d(TAG, "checkConsentAndInitAds: cannot requests ads");
        }
    }

    private int getFragmentCount() {
        synchronized(this.fragments) {
            return this.fragments.size();
        }
    }

    private Fragment getTopFragment() {
        synchronized(this.fragments) {
            // Returns null on an empty stack, which removeFragment treats as nothing to remove.
            return (this.fragments.size() == 0) ? null : this.fragments.get(this.fragments.size() - 1);
        }
    }

    private void gotoContactForm() {
        // Replaces the process-wide VM policy with one built from an empty builder before the
        // chooser is launched.
        StrictMode.setVmPolicy((new StrictMode.VmPolicy.Builder()).build());
        final Intent emailIntent = new Intent("android.intent.action.SEND");
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra("android.intent.extra.EMAIL", new String[] { "contact@tvguide.example" });
        final StringBuilder subject = new StringBuilder();
        subject.append("Contact: ");
        subject.append(this.getPackageName());
        emailIntent.putExtra("android.intent.extra.SUBJECT", subject.toString());
        try {
            this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch(ActivityNotFoundException ex) {
            Log.e(TAG, "gotoContactForm: exception = " + ex);
        }
    }

    private void initAds() {
        // getAndSet flips the flag atomically, so only the first caller continues and every later
        // call returns here.
        if (adsStarted.getAndSet(true)) {
            return;
        }
        // MobileAds.initialize is called on a new background thread rather than on the UI thread.
        new Thread(this::initMobileAds).start();
    }

    private void startUpdateFlow(AppUpdateManager mgr, AppUpdateInfo info) {
        // Only an available update that allows the immediate type is started; flexible-only
        // updates and the no-update case are ignored.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // Request code 200 is what onActivityResult checks to finish the activity when the
                // update flow does not return RESULT_OK.
                mgr.startUpdateFlowForResult(info, this, AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).setAllowAssetPackDeletion(true).build(), 200);
            } catch(IntentSender.SendIntentException ex) {
                Log.e(TAG, "checkAppUpdates: exception = " + ex);
            }
        }
    }

    private void onConsentFormDismissed(FormError formError) {
        if (formError != null) {
            Log.w(TAG, "checkConsentAndInitAds: " + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
        }

        // Consent has been gathered
        if (consentInformation.canRequestAds()) {
            initAds();
        }
    }

    private void showConsentForm() {
        // ok to show ConsentForm
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, this::onConsentFormDismissed);
    }

    private static void logConsentError(FormError formError) {
        Log.w(TAG, "checkConsentAndInitAds: " + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    private static void onAdsReady() {
    }

    private void initMobileAds() {
        MobileAds.initialize(this, MainActivity::onAdsInitialized);

        runOnUiThread(MainActivity::onAdsReady);
    }

    private boolean onDrawerItemSelected(MenuItem item) {
        // Only records the choice; the action runs in onDrawerClosed, after the drawer has
        // finished closing.
        selectedMenuId = item.getItemId();
        drawerLayout.closeDrawers();
        return true;
    }

    private static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    private void removeFragment(Fragment fragment) {
        boolean removing;

        if (fragment == null) {
            return;
        }

        synchronized(this.fragments) {
            removing = false;
            // Uses equals to confirm the fragment is on the stack, so a fragment this activity
            // never pushed does not pop a back stack entry that belongs to another fragment.
            for(Fragment existing : this.fragments) {
                if (existing.equals(fragment)) {
                    removing = true;
                    break;
                }
            }
        }

        // if removing = false, then fragment was not added, don't attempt to remove and pop
        if (removing) {
            synchronized(this.fragments) {
                this.fragments.remove(fragment);
            }

            final FragmentManager fragmentManager = this.getSupportFragmentManager();
            final FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.remove(fragment);
            // Allowing state loss lets removal go ahead even after the activity state has been
            // saved, for example during the cleanup in onCreate.
            ft.commitAllowingStateLoss();
            // Pops the entry recorded by the matching addFragment so that the fragment back stack
            // stays the same depth as the fragments list.
            fragmentManager.popBackStack();
        }

        // Runs even when nothing was removed, so the toolbar always reflects the current depth.
        updateDrawerToggle();
    }

    private void gotoStore() {
        final Uri uri = Uri.parse("market://details?id=" + getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            // Tries the store app's market scheme first and falls back to the web store page when
            // no activity handles that scheme.
            this.startActivity(goToMarket);
        } catch(ActivityNotFoundException ex) {
            this.startActivity(new Intent(Intent.ACTION_VIEW,
                                          Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    private void showAboutDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String versionName;

        try {
            versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch(PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            // Keeps the dialog usable when the package lookup fails.
            versionName = "Unknown";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.app_name));
        sb.append("\n");
        sb.append(getResources().getString(R.string.version));
        sb.append(": ");
        sb.append(versionName);
        sb.append("\n");
        sb.append("Website: http://tvguide.example");

        builder.setMessage(sb.toString())
                .setTitle(R.string.about)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, MainActivity::dismissDialog);
        final AlertDialog aboutDialog = builder.create();
        aboutDialog.show();
    }

    private void showChannels() {
        // Clears the whole stack one fragment at a time through removeFragment, so every back
        // stack entry is popped before the new root guide is pushed as the single entry.
        while(this.getFragmentCount() > 0) {
            removeFragment(getTopFragment());
        }

        this.listMode = false;
        final Fragment guideFragment = GuideFragment.newInstance(false);
        addFragment(guideFragment);
    }

    private void showFavorites() {
        while(this.getFragmentCount() > 0) {
            removeFragment(getTopFragment());
        }

        // Same as showChannels, except that the new root guide is created in favorites mode.
        this.listMode = true;
        final Fragment guideFragment = GuideFragment.newInstance(true);
        addFragment(guideFragment);
    }

    private void updateDrawerToggle() {
        try {
            // Null when the layout has no drawer, in which case no toggle or up-button state is
            // ever changed.
            if (this.drawerToggle == null) {
                return;
            }

            // Depth 1 is the root guide: it shows the app name and the drawer icon, and any deeper
            // stack shows the up arrow instead, e.g. after openChannel the depth is 2, so the
            // channel title set there is kept.
            final boolean root = this.getFragmentCount() == 1;
            if (root) {
                this.toolbar.setTitle(getString(R.string.app_name));
            }
            this.drawerToggle.setDrawerIndicatorEnabled(root);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(!root);
                this.getSupportActionBar().setDisplayShowHomeEnabled(!root);
                this.getSupportActionBar().setHomeButtonEnabled(!root);
            }
            if (root) {
                // Syncs the toggle so the drawer icon matches the drawer's open or closed state
                // once it is shown again.
                this.drawerToggle.syncState();
            }
        } catch(Exception ex) {
            Log.e(TAG, "updateDrawerToggle: exception = " + ex);
        }
    }

    @Override
    public void onFavoriteButtonClicked(Channel channel) {
        final View view;
        final String msg;

        // Toggles the stored favorite flag and builds the matching snackbar message from the
        // channel name.
        if (AppUtils.isFavorite(this, channel)) {
            AppUtils.setFavorite(this, channel,false);
            view = findViewById(R.id.coordinator);
            msg = getString(R.string.removed_from_favorites, channel.getName());
        } else {
            AppUtils.setFavorite(this, channel,true);
            view = findViewById(R.id.coordinator);
            msg = getString(R.string.added_favorite, channel.getName());
        }

        final Snackbar snack = Snackbar.make(
                view,
                msg,
                Snackbar.LENGTH_SHORT
        );
        snack.show();

        try {
            // If the top fragment is not a GuideFragment, the cast throws and the exception is
            // logged below, so only a guide list on top is told about the change.
            final GuideFragment fragment = (GuideFragment) getTopFragment();
            if (fragment != null) {
                fragment.onFavoriteChanged(channel);
            }
        } catch(Exception ex) {
            Log.e(TAG, "onFavoriteButtonClicked: exception = " + ex);
        }
    }

    @Override
    public void openChannel(Channel channel) {
        // The title is set before the push; updateDrawerToggle keeps it, because the stack is then
        // deeper than the root.
        this.toolbar.setTitle(channel.getName());
        addFragment(GuideFragments.newInstance(channel));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 200 is the request code passed to startUpdateFlowForResult in startUpdateFlow.
        if (requestCode == 200/*APP_UPDATE_REQUEST_CODE*/) {
            if (resultCode != RESULT_OK) {
                // if the update flow failed, quit the app
                Log.e(TAG, "onActivityResult: update failed");

                finish();
            }
        }
  }

    @Override
    public void onBackPressed() {
        // The root guide is never popped; leaving it closes the activity instead of showing an
        // empty container.
        if (this.getFragmentCount() == 1) {
            this.finish();
        } else {
            this.removeFragment(getTopFragment());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Update the security provider if needed
        try {
            // Failures are only printed, and startup continues with the existing security
            // provider.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch(GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException ex) {
            ex.printStackTrace();
        }

        // start with an empty stack of fragments, including those restored from a saved state
        synchronized(this.fragments) {
            // Fragments restored by the framework are added to the list so that the loop below
            // removes them and pops their back stack entries, leaving an empty stack for the fresh
            // root guide.
            this.fragments.addAll(getSupportFragmentManager().getFragments());
        }
        while(this.getFragmentCount() > 0) {
            this.removeFragment(this.getTopFragment());
        }

        this.toolbar = findViewById(R.id.toolbar);
        // The toolbar is required in every layout; the drawer below is optional, and without it
        // the action bar is set up without a toggle.
        if (this.toolbar == null) {
            throw new IllegalStateException("Layout is required to include a Toolbar with id 'toolbar'");
        }

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer != null) {
            this.drawerLayout = drawer;

            final NavigationView navigationView = findViewById(R.id.nav_view);
            if (navigationView == null) {
                throw new IllegalStateException("Layout requires a NavigationView with id 'nav_view'");
            }
            navigationView.setNavigationItemSelectedListener(this::onDrawerItemSelected);

            this.drawerToggle = new ActionBarDrawerToggle(
                    this,
                    this.drawerLayout,
                    this.toolbar,
                    R.string.app_name,
                    R.string.app_name
            );

            drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(View view) {
                    // don't do anything
                }

                @Override
                public void onDrawerClosed(View view) {
                    // -1 means the drawer closed without a menu tap, such as a swipe or a back
                    // press, so no action runs.
                    if (MainActivity.this.selectedMenuId == -1) {
                        return;
                    }

                    switch(selectedMenuId) {
                        case R.id.nav_channels:
                            showChannels();
                            break;
                        case R.id.nav_favorites:
                            showFavorites();
                            break;
                        case R.id.nav_about:
                            showAboutDialog();
                            break;
                        case R.id.nav_rate:
                            gotoStore();
                            break;
                        case R.id.nav_contact_us:
                        case 2131230900:
                            gotoContactForm();
                            break;
                        default:
                            break;
                    }
                    // Clearing the id keeps a later close of the drawer from repeating the same
                    // action.
                    selectedMenuId = -1;    // clear;
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                    // don't do anything
                }

                @Override
                public void onDrawerSlide(View view, float v) {
                    // don't do anything
                }
            });

            setSupportActionBar(this.toolbar);
            // Called after setSupportActionBar, because it reads getSupportActionBar to switch the
            // up button.
            this.updateDrawerToggle();
        } else {
            setSupportActionBar(this.toolbar);
        }

        // Restores whether the last root list was favorites; it is read here and not written
        // anywhere in this activity.
        this.listMode = AppUtils.getLastModeWasFavorites(this);
        addFragment(GuideFragment.newInstance(this.listMode));

        this.checkConsentAndInitAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (item.getItemId() == android.R.id.home) {
                // Above the root, the home button acts as up and pops the top fragment; at the
                // root it opens the drawer.
                if (getFragmentCount() > 1) {
                    removeFragment(this.getTopFragment());
                    return true;
                } else {
                    // open the drawer
                    this.drawerLayout.openDrawer(GravityCompat.START);
                    return true;
                }
            }
        } catch(IllegalArgumentException ex) {
            Log.e(TAG, "onOptionsItemSelected: exception = " + ex);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so an immediate update is offered again each time the user comes
        // back to the app.
        checkAppUpdates();
    }
}
