/*
 * Runs the side navigation drawer: a list of DrawerMenuItem rows filtered by the user's offer
 * state, and a header that shows the signed-in user's e-mail and avatar or a sign-in prompt. A
 * chosen item does not reach the host Activity at once. selectItem stores a pending Runnable, and
 * runPendingAction runs it in onCreate or after the drawer has closed. The host must implement
 * NavigationDrawerCallbacks and call setUp while attached to hook up its DrawerLayout and toolbar.
 * Between onStart and onStop the fragment listens on the Otto bus and refreshes the header or the
 * list when user or offer data changes.
 */
package com.brabera.beepngo.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bridatix.common.android.util.prefs.BooleanPreference;
import com.bridatix.common.android.util.prefs.PersistedPreference;
import com.brabera.beepngo.R;
import com.brabera.beepngo.activities.BaseActivity;
import com.brabera.beepngo.bus.BusProvider;
import com.brabera.beepngo.image.ImageLoader;
import com.brabera.beepngo.login.SignInActivity;
import com.brabera.beepngo.settings.AccountInfoActivity;
import com.brabera.beepngo.social.FacebookSocialNetworkManager;
import com.brabera.beepngo.social.GooglePlusSocialNetworkManager;
import com.brabera.beepngo.user.LoginMethod;
import com.brabera.beepngo.user.UserManager;
import com.brabera.beepngo.utils.CommonUtils;
import com.brabera.beepngo.utils.flurry.FlurryHelper;
import com.squareup.otto.Subscribe;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment implements BackPressHandler {

    private static final Logger LOG = LoggerFactory.getLogger(NavigationDrawerFragment.class);

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Null until setUp runs. selectItem, onActivityResult and handleBackPress check for null, so
     * they also work before any drawer is attached.
     */
    private DrawerLayout drawerLayout;

    @Bind(R.id.list_view)
    ListView mDrawerListView;

    @Bind(R.id.user_name)
    TextView mUserNameTextView;

    @Bind(R.id.avatar_icon)
    ImageView mAvatarIcon;

    @Bind(R.id.anonymous_user_header)
    View mAnonymousUserHeader;

    /**
     * The Activity view whose id is passed to setUp; closeDrawer and isDrawerOpen take it to say
     * which drawer is meant.
     */
    private View fragmentContainerView;

    private DrawerMenuAdapter drawerMenuAdapter;



    /**
     * Set once loadAvatar has started a silent social login. Because it is stored in
     * SharedPreferences, later calls and later launches skip that login while the flag stays true.
     */
    private BooleanPreference hasFetchedSocialProfilePref;

    /**
     * Persists the selected drawer position.
     */
    private PersistedPreference selectedPositionPref;

    /**
     * The selection waiting to reach the host. selectItem overwrites it, so only the latest
     * selection made before the drawer closes is delivered.
     */
    private Runnable pendingAction;

    /**
     * The last URL handed to ImageLoader, compared in loadAvatar so that repeated onStart and bus
     * refreshes do not load the same image again.
     */
    private String lastAvatarUrl;

    /**
     * Bound to the Looper of the thread that creates the fragment; runPendingAction posts to it
     * when called from another thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getActivity().getSharedPreferences("NavigationDrawer", Context.MODE_PRIVATE);
        hasFetchedSocialProfilePref = new BooleanPreference(prefs, "mHasFetchedSocialProfile");
        // Holds a DrawerMenuItem ordinal that onCreate uses to index values(); a stored value
        // outside 0..7 would throw there. setSelectedItem also stores an ordinal.
        selectedPositionPref = new PersistedPreference(prefs, "mCurrentSelectedPosition");

        // select and load the last-selected position
        selectItem(DrawerMenuItem.values()[selectedPositionPref.get()]);
        // onAttach has already set callbacks, so selectItem has queued the restored item. This
        // runs it at once instead of waiting for a drawer close.
        runPendingAction();
    }

    /**
     * Delivers the queued selection on the main thread: directly when already on it, otherwise
     * posted to handler. The field is cleared right after, so each queued action runs once even if
     * the drawer closes again.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                pendingAction.run();
            } else {
                handler.post(pendingAction);
            }
            pendingAction = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // setHasOptionsMenu lets onOptionsItemSelected receive the home button, which the drawer
        // toggle handles.
        super.onActivityCreated(savedInstanceState);

        // Indicate that this fragment would like to influence the set of
        // actions in the action bar.
        setHasOptionsMenu(true);
    }

    // LIFECYCLE

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Fills the four @Bind fields and hooks the header click. Every line below uses
        // mDrawerListView, so binding has to come first.
        ButterKnife.bind(this, view);

        mDrawerListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View view, int position, long id) {
                DrawerMenuItem item = (DrawerMenuItem)av.getItemAtPosition(position);

                // Only ITEM_CARDS and ITEM_OFFERS are stored as the selection. Their ordinals are
                // 0 and 1, and they head the list whenever they are shown, so for them the stored
                // ordinal equals the row position.
                if (item.equals(DrawerMenuItem.ITEM_CARDS) || item.equals(DrawerMenuItem.ITEM_OFFERS)) {
                    selectedPositionPref.set(item.ordinal());
                }

                selectItem(item);
                // Moves the check back to the stored row. For example, tapping ITEM_SETTINGS opens
                // settings but leaves the cards or offers row checked.
                mDrawerListView.setItemChecked(selectedPositionPref.get(), true);
            }
        });

        // The adapter starts with no items and reports a count of 0; updateDrawerItems in onStart
        // fills it.
        drawerMenuAdapter = new DrawerMenuAdapter(getActivity());

        mDrawerListView.setAdapter(drawerMenuAdapter);
        // Called while the adapter is still empty; updateDrawerItems checks the row again once the
        // items are in.
        mDrawerListView.setItemChecked(selectedPositionPref.get(), true);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refresh before registering, so the header and rows also reflect changes made while the
        // fragment was stopped and unregistered.
        loadUserDetails();
        updateDrawerItems();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here means no bus event touches the views while the fragment is stopped.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Update the {@link #mDrawerListView}'s list items according to the user's offers.
     */
    private void updateDrawerItems() {
        // Starts from every DrawerMenuItem in declaration order and removes those the user's state
        // hides. The list object built here becomes the adapter's items.
        final UserManager userManager = UserManager.getInstance(getActivity());

        List<DrawerMenuItem> items = new ArrayList<>();

        Collections.addAll(items, DrawerMenuItem.values());


        // Without offers only ITEM_HISTORY, ITEM_SETTINGS, ITEM_SHARE and ITEM_HELP remain, four
        // rows, and no row is marked as selected. With offers all eight stay, or seven when saved
        // coupons are removed below.
        if (!userManager.hasOffers()) {
            items.remove(DrawerMenuItem.ITEM_CARDS);
            items.remove(DrawerMenuItem.ITEM_OFFERS);
            items.remove(DrawerMenuItem.ITEM_DIVIDER);
            items.remove(DrawerMenuItem.ITEM_SAVED_COUPONS);

            mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        } else {
            if (mDrawerListView.getChoiceMode() != ListView.CHOICE_MODE_SINGLE) {
                mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            }

            // not logged in or has no OpenLoop saved coupons
            if (!userManager.isHasOpenloopOffersInDb()) {
                items.remove(DrawerMenuItem.ITEM_SAVED_COUPONS);
            }

            mDrawerListView.setItemChecked(selectedPositionPref.get(), true);
        }

        // The adapter keeps this filtered list, and setSelectedItem later searches it by position.
        drawerMenuAdapter.setItems(items);
    }

    /**
     * Shows the avatar and e-mail of a registered user, or the sign-in header otherwise.
     */
    private void loadUserDetails() {
        // Returns early when detached, because UserManager and ImageLoader below are obtained from
        // the Activity.
        Activity activity = getActivity();
        if (activity == null) {
            LOG.debug("loadUserDetails: getActivity() is null!");
            return;
        }

        UserManager userManager = UserManager.getInstance(getActivity());

        boolean isRegistered = userManager.isRegistered();
        // The two headers exclude each other: registered users see the avatar, others see the
        // anonymous header.
        mAnonymousUserHeader.setVisibility(isRegistered ? View.GONE : View.VISIBLE);
        mAvatarIcon.setVisibility(isRegistered ? View.VISIBLE : View.GONE);

        if (isRegistered) {
            String email = userManager.getEmail();
            // The same TextView switches between the two states, so each branch resets the caps,
            // text and drawable set by the other. A null e-mail shows as empty text.
            mUserNameTextView.setAllCaps(false);
            mUserNameTextView.setText(email == null ? "" : email);
            mUserNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // load profile image
            loadAvatar(userManager);
        } else {
            mUserNameTextView.setAllCaps(true);
            mUserNameTextView.setText(R.string.text_sign_in);
            // Puts the sign-in icon at the end of the text and none on the other sides.
            mUserNameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_social_upload, 0);
        }
    }

    /**
     * Picks the avatar URL in this order: the stored profile image, then a Gravatar URL built from
     * the e-mail, then null. It hands the URL to ImageLoader only when it differs from the last
     * one loaded.
     */
    private void loadAvatar(UserManager userManager) {
        String imageUri = userManager.getProfileImageUri();
        LoginMethod method = userManager.getLoginMethod();

        // With no stored image, a known login method and no earlier attempt, a silent Facebook or
        // Google login is started. Any other method only sets the flag. The result is not read
        // here.
        if (StringUtils.isEmpty(imageUri) && method != null && !hasFetchedSocialProfilePref.get()) {
            if (method.equals(LoginMethod.FACEBOOK)) {
                new FacebookSocialNetworkManager((BaseActivity)getActivity(), null).loginSilently();
            } else if (method.equals(LoginMethod.GOOGLE)) {
                new GooglePlusSocialNetworkManager((BaseActivity)getActivity(), null).loginSilently();
            }

            // only fetch the social profile once
            hasFetchedSocialProfilePref.set(true);
        }

        if (StringUtils.isEmpty(imageUri)) {
            String email = userManager.getEmail();
            // Gravatar is keyed by the MD5 of the lowercased e-mail. s=200 asks for a 200-pixel
            // image, and d=404 makes the service answer not-found instead of returning a generic
            // picture.
            if (StringUtils.isEmpty(imageUri) && !StringUtils.isEmpty(email)) {
                // fall back to gravatar API
                imageUri = "http://www.gravatar.com/avatar/" + CommonUtils.md5(email.toLowerCase()) + "?s=200&d=404";
            }
        }

        // StringUtils.equals treats two nulls as equal, and lastAvatarUrl starts as null. So a
        // user with neither an image nor an e-mail never triggers a load.
        if (!StringUtils.equals(lastAvatarUrl, imageUri)) {
            LOG.trace("loadUserDetails: loading: {}", imageUri);
            lastAvatarUrl = imageUri;
            ImageLoader.getInstance(getActivity()).loadWithListener(imageUri, mAvatarIcon, R.drawable.avatar_default);
        }
    }

    @OnClick(R.id.header)
    public void onClickUserName(View view) {
        Intent intent;
        // Registered users go to account info; others go to sign-in. Both are started with request
        // code 1, which onActivityResult checks.
        if (UserManager.getInstance(getActivity()).isRegistered()) {
            FlurryHelper.getInstance(getActivity()).logSimpleEvent("edit_account_info");
            intent = new Intent(getActivity(), AccountInfoActivity.class);
        } else {
            intent = new Intent(getActivity(), SignInActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a SignInActivity already in the task instead of
            // stacking a new one. The extra hides its skip button.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(SignInActivity.EXTRA_ENABLE_SKIP_BUTTON, false);
        }

        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 1) {
            // requestCode==1 is used to call start Log in/ Account information activity
            // resultCode==2 is used to refresh the Navigation Drawer.
            if (resultCode == 2) {
                if (drawerLayout != null) {
                    drawerLayout.closeDrawer(fragmentContainerView);
                }
                callbacks.onProfileUpdated();
            }

        }

    }

    // SETUP

    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // findViewById returns null if the Activity's layout has no view with this id, so setUp
        // must run after the Activity has set its content view.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);


        // getSupportActionBar casts the Activity to AppCompatActivity, and the calls below need
        // that Activity's action bar to be set.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                this.drawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                // The toggle is the drawer's listener, so this close event is what delivers
                // selections queued by selectItem.
                super.onDrawerClosed(drawerView);

                // When the fragment is no longer added, getActivity can be null. The queued
                // selection is then kept instead of run.
                if (isAdded()) {
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()

                    // run pending action (navigation drawer item selected)
                    runPendingAction();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the DrawerLayout's pending layout work, so the toggle icon matches
                // the restored open or closed state.
                drawerToggle.syncState();
            }
        });

        // setDrawerListener replaces any earlier listener, so the toggle's overrides are the only
        // drawer callbacks.
        this.drawerLayout.setDrawerListener(drawerToggle);

    }

    /**
     * Sets the new selected item in the navigation drawer list.
     */
    private void selectItem(DrawerMenuItem item) {
        // An ITEM_DIVIDER passed in is ignored, and any earlier pending action stays queued.
        if (item.equals(DrawerMenuItem.ITEM_DIVIDER)) {
            return;
        }

        // Before setUp there is no drawer to close; the action queued below then waits for
        // runPendingAction in onCreate.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
        // The action is only queued; runPendingAction runs it from onCreate or the toggle's
        // onDrawerClosed override. The callbacks field is copied so a later onDetach cannot null it under the
        // action. With no callbacks the selection is dropped.
        if (callbacks != null) {
            final NavigationDrawerCallbacks callbacks = this.callbacks;
            pendingAction = new Runnable() {
                @Override
                public void run() {
                    callbacks.onNavigationDrawerItemSelected(item);
                }
            };
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Throws a ClassCastException with a clearer message if the host does not implement
        // NavigationDrawerCallbacks. This runs before onCreate, which relies on callbacks being
        // set.
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Actions already queued keep their own copy of the callbacks, so they can still run after
        // this.
        callbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // drawerToggle is created in setUp, so this needs setUp to have run.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The toggle handles the home button by opening or closing the drawer; any other item goes on
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // delegate drawer menu button to Drawer Toggle
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Works only while attached to an AppCompatActivity.
     */
    private android.support.v7.app.ActionBar getSupportActionBar() {
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }

    /**
     * The contract the host Activity must meet; onAttach enforces it with a cast.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(DrawerMenuItem item);

        /**
         * Called when the sign-in or account screen returns with result code 2.
         */
        void onProfileUpdated();
    }

    /**
     * Ordinals are stored in selectedPositionPref, and the list keeps declaration order. Adding or
     * reordering constants changes which item a saved value refers to.
     */
    public static enum DrawerMenuItem {
        ITEM_CARDS          (R.string.title_cards, R.drawable.drawer_cards),
        ITEM_OFFERS         (R.string.text_offers, R.drawable.drawer_offers),
        /**
         * A title id of 0 marks the divider. The adapter gives it view type 1 and the divider
         * layout, and makes it not clickable.
         */
        ITEM_DIVIDER        (0, 0),
        ITEM_SAVED_COUPONS  (R.string.title_my_saved_coupons, R.drawable.drawer_basket),
        ITEM_HISTORY        (R.string.actionbar_title_history, R.drawable.drawer_history),
        ITEM_SETTINGS       (R.string.title_settings, R.drawable.drawer_settings),
        ITEM_SHARE          (R.string.pref_share_beepngo, R.drawable.drawer_share),
        ITEM_HELP          (R.string.tab_help, R.drawable.drawer_help);

        private int titleId;

        private int iconId;

        private DrawerMenuItem(int titleId, int iconId) {
            this.titleId = titleId;
            this.iconId = iconId;
        }

        public int getTitleId() {return titleId;}

        public int getIconId() {return iconId;}
    }

    /**
     * Renders the filtered items as rows. Each getView call inflates a new row and does not reuse
     * convertView.
     */
    protected class DrawerMenuAdapter extends BaseAdapter {

        /**
         * Rebound to each newly inflated row and read only inside getView.
         */
        @Bind(R.id.row_icon)
        public ImageView mImageView;
        @Bind(R.id.row_title)
        public TextView mTextView;

        protected List<DrawerMenuItem> items;

        private final Context context;

        public DrawerMenuAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<DrawerMenuItem> items) {
            // Invalidates, swaps in the new list, then signals a change, so the ListView rebuilds
            // its rows from the new items.
            notifyDataSetInvalidated();
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // items is null until the first setItems, and the list shows no rows until then.
            return items != null ? items.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, ITEM_DIVIDER has title 0 and gets type 1; every other item gets type 0.
            return ((DrawerMenuItem)getItem(position)).getTitleId() == 0 ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only type 0 rows can be clicked or checked, so taps on the divider are not reported
            // to onItemClick.
            return getItemViewType(position) == 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // The two view types use different layouts; only regular rows get a title and an icon.
            if (getItemViewType(position) == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.drawer_row_item_divider, parent, false);
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.drawer_row_item, parent, false);

                ButterKnife.bind(this, view);

                DrawerMenuItem item = (DrawerMenuItem)getItem(position);

                mTextView.setText(item.getTitleId());
                mImageView.setImageResource(item.getIconId());
            }

            return view;
        }

    }

    @Override
    public boolean handleBackPress() {
        // Returns true when it closed an open drawer, which tells the caller the back press was
        // handled. Returns false when there is no drawer or the drawer is already closed.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView)) {
            drawerLayout.closeDrawer(fragmentContainerView);
            return true;
        }

        return false;
    }

    // BUS CALLBACKS
    @Subscribe
    public void onLoginStatusChangedEvent(UserManager.SessionChangedEvent event) {
        // Otto calls these subscribers only while the fragment is registered, between onStart and
        // onStop. Session and user changes refresh the header.
        loadUserDetails();
    }

    @Subscribe
    public void onUserChanged(UserManager.UserDataChangedEvent event) {
        loadUserDetails();
    }

    @Subscribe
    public void onHasOffersChanged(UserManager.HasOffersChangedEvent event) {
        // When the user's offers change, the rows and the choice mode are rebuilt.
        updateDrawerItems();
    }

    @Subscribe
    public void onHasOpenloopOffersChangedEvent(UserManager.OpenloopOffersChangedEvent event) {
        updateDrawerItems();
    }

    // PUBLIC

    public void setSelectedItem(DrawerMenuItem item) {
        // Does nothing before the first setItems or when the item isn't shown. It checks the
        // position in the filtered list and stores the ordinal.
        if (drawerMenuAdapter.items != null) {
            int pos = drawerMenuAdapter.items.indexOf(item);

            if (pos >= 0) {
                mDrawerListView.setItemChecked(pos, true);
                selectedPositionPref.set(item.ordinal());
            }
        }
    }
}
