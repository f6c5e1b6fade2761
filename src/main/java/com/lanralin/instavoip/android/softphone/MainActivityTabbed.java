/*
 * Main screen after login. It hosts TabFragment in containerView and pushes dialer, chat, contact,
 * settings and profile fragments over it on the back stack, keeping the drawer lock, toolbar title
 * and the two floating buttons in step with back-stack depth. Each resume re-checks permissions,
 * the account and the server security mode, and returns to LoginActivity when a check fails. It
 * then connects a Socket.IO client whose handlers feed incoming chat messages and availability
 * into static lists on ServerContact, ConversationsList and the chat fragments. Calls go through
 * the app via EventBus, through a server click-to-call request for cellular, or to the phone
 * dialer for emergency numbers.
 */
package com.lanralin.instavoip.android.softphone;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lanralin.instavoip.android.softphone.call.CallActiveFragmentBase;
import com.lanralin.instavoip.android.softphone.db.DatabaseManager;
import com.lanralin.instavoip.android.softphone.debug.DebugFragment;
import com.lanralin.instavoip.android.softphone.events.ActivityDebugOptionsUIEvent;
import com.lanralin.instavoip.android.softphone.dialpad.DialerTextFragment;
import com.lanralin.instavoip.android.softphone.events.ui.AccountReconfigureUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.CallTransferUIEvent;
import com.lanralin.instavoip.android.softphone.events.ui.PlaceCallUIEvent;
import com.lanralin.instavoip.android.softphone.service.IVService;
import com.lanralin.instavoip.android.softphone.service.InstavoipManager;
import com.lanralin.instavoip.android.softphone.service.MyFirebaseMessagingService;
import com.lanralin.instavoip.android.softphone.utils.AppLog;
import com.lanralin.snapmobileandroid.LoginActivity;
import com.lanralin.snapmobileandroid.R;
import com.lanralin.snapmobileandroid.SNAPApplication;
import com.lanralin.snapmobileandroid.fragments.TabFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.AboutFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.AnsweringRuleFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.EditUserProfileFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.GreetingsFragment;
import com.lanralin.snapmobileandroid.fragments.drawer.PreferencesFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.ContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.AddEditContactFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ChatAndSMSDetailsFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.ContactDetailsFragment;
import com.lanralin.snapmobileandroid.fragments.tabs.details.NewChatFragment;
import com.lanralin.snapmobileandroid.objects.AnsweringRule;
import com.lanralin.snapmobileandroid.objects.Contact;
import com.lanralin.snapmobileandroid.objects.ConversationMessage;
import com.lanralin.snapmobileandroid.objects.ConversationSession;
import com.lanralin.snapmobileandroid.objects.ConversationsList;
import com.lanralin.snapmobileandroid.objects.PhoneContact;
import com.lanralin.snapmobileandroid.objects.ServerContact;
import com.lanralin.snapmobileandroid.objects.User;
import com.lanralin.snapmobileandroid.utilities.FormatPhoneNumber;
import com.lanralin.snapmobileandroid.utilities.MySimpleGestureDetector;
import com.lanralin.snapmobileandroid.utilities.helpers.LocalizationHelper;
import com.lanralin.snapmobileandroid.utilities.helpers.PermissionsHelper;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivityTabbed extends MainActivity implements ChatAndSMSFragment.OnChatAndSMSFragmentInteraction {

    private static boolean warningShown = false; //used to show Server Security Level warning only once per session

    private final String TAG = "MainActivityTabbed";

    Toolbar toolbar;
    DrawerLayout mDrawerLayout;
    GestureDetector myG;

    ActionBarDrawerToggle mDrawerToggle;
    // Whether the navigation drawer is currently open
    boolean drawerOpen = false;

    /**
     * Set true in onResume and false in onPause. onNewMessage posts a chat notification whenever
     * this is false, even if the chat tab is the selected one.
     */
    boolean inForeground = false;

    /**
     * Analytics tracker taken from the application object. MainActivityTabbedDrawerToggle reads
     * this field directly to log the nav menu screen.
     */
    protected Tracker mTracker;

    /**
     * Call-control views that are shown only while a call is being added or transferred (see
     * onResume). transparentView is the backdrop shown behind the more menu.
     */
    private View mEndCallButtonView, transparentView;
    private FloatingActionButton mButtonEndCall, mButtonBack, dialer_fab, chat_fab;
    private RelativeLayout rightButtonLayout, moreLayout;
    /**
     * Created lazily in onResume against the API host on port 8001, and disconnected by
     * performLogout.
     */
    private Socket mSocket;

    /**
     * Device line number formatted for display, or null when the phone reports none. callNumber
     * only opens the phone dialer for an emergency number when this is non-null.
     */
    public static String mobileNumber;
    public static boolean onPSTNCall = false;
    /**
     * Value of the starting_screen intent extra, read in onResume to pick the initial tab. It is
     * empty when no extra was given.
     */
    public static String starting_screen = "";
    /**
     * Progress dialog for the current cellular call request. It is static so that onPause and the
     * ten-second timeout thread in placeCellularCall can both dismiss it.
     */
    public static ProgressDialog pd;
    /**
     * While true and no call line is in use, onKeyDown sends the volume keys to the music stream.
     */
    public static boolean vmailOrGreetingPlaying;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Theme and the no-title feature are applied before super.onCreate and setContentView,
        // because the window decor is built from them.
        SNAPApplication.setTheme( this );

        supportRequestWindowFeature( Window.FEATURE_NO_TITLE );

        super.onCreate( savedInstanceState );

        // Created up front so that chat notifications posted later have their channel on API 26
        // and above.
        createNotificationChannel();

        myG = new GestureDetector( this, new MySimpleGestureDetector( ) );

        // testForActiveAccount finishes this activity and opens LoginActivity when no usable
        // account exists. The rest of onCreate still runs after it returns.
        SNAPApplication.loggingIn = false;
        testForActiveAccount();
        setContentView( R.layout.main_activity_layout );
        // TabFragment is installed without addToBackStack, so a back-stack count of zero means the
        // tabs are showing.
        getSupportFragmentManager().beginTransaction().replace( R.id.containerView, new TabFragment( ) ).commit();

        mDrawerLayout = ( DrawerLayout ) findViewById( R.id.drawerLayout );
        toolbar = ( Toolbar ) findViewById( R.id.toolbar );
        toolbar.setNavigationIcon( null );

        mTracker = AndroidSoftphone.androidSoftphone.getDefaultTracker();

        // Reads the device line number before any call path uses mobileNumber.
        checkMobile();
        // The toolbar becomes the action bar with title and home affordances hidden. The
        // back-stack listener below turns the title on again when a screen is pushed.
        setSupportActionBar( toolbar );
        getSupportActionBar().setDisplayShowTitleEnabled( false );
        getSupportActionBar().setDisplayHomeAsUpEnabled( false );
        getSupportActionBar().setDisplayShowHomeEnabled( false );
        setupToolbarDrawer( toolbar );
        setupNavigationHeader();
        // Must run before the back-stack listener can fire, because that listener changes the
        // visibility of dialer_fab and chat_fab.
        setupFAB();
        mEndCallButtonView = findViewById( R.id.call_button_outer_layout );

        mButtonEndCall = ( FloatingActionButton ) findViewById( R.id.call_bottom_left_button );
        mButtonBack = ( FloatingActionButton ) findViewById( R.id.call_bottom_right_button );

        rightButtonLayout = ( RelativeLayout ) findViewById( R.id.call_bottom_right_layout );
        moreLayout = ( RelativeLayout ) findViewById( R.id.more_layout );

        transparentView = findViewById(R.id.transparent_more_view);

        // Tapping the open menu area toggles it, which closes it.
        moreLayout.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                toggleMoreLayout();
            }
        } );

        // Watch for back stack changes when fragments are opened.
        getSupportFragmentManager().addOnBackStackChangedListener( new FragmentManager.OnBackStackChangedListener( ) {
            public void onBackStackChanged() {
                // Any pushed screen locks the drawer closed, collapses an expanded search view,
                // hides the tab spinner and both floating buttons, and enables the title so pushed
                // fragments can set their own.
                if ( getSupportFragmentManager().getBackStackEntryCount( ) > 0 ) {
                    mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
                    try {
                        // TabFragment.menu is static and may still be null before the tab fragment
                        // builds its menu; the catch absorbs that case.
                        if (TabFragment.menu.findItem( R.id.action_bar_search ) != null) {
                            TabFragment.menu.findItem( R.id.action_bar_search ).collapseActionView( );
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Spinner nav_spinner = ( Spinner ) findViewById( R.id.nav_spinner );
                    if (nav_spinner != null) {
                        nav_spinner.setVisibility( View.GONE );
                    }
                    getSupportActionBar().setDisplayShowTitleEnabled( true );
                    dialer_fab.setVisibility( View.GONE );
                    chat_fab.setVisibility( View.GONE );
                } else {
                    // Back at the tabs: unlock the drawer, reset the title to the app name but
                    // keep it hidden, show the spinner, and show exactly one floating button. The
                    // chat button is shown when the chat tab is the visible one, otherwise the
                    // dialer button.
                    mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
                    getSupportActionBar().setTitle( getString( R.string.app_name ) );
                    getSupportActionBar().setDisplayShowTitleEnabled( false );
                    getSupportActionBar().show( );
                    Spinner nav_spinner = ( Spinner ) findViewById( R.id.nav_spinner );
                    if (nav_spinner != null) {
                        nav_spinner.setVisibility( View.VISIBLE );
                    }
                    findViewById( R.id.toolbar_dropshadow ).setVisibility( View.GONE );

                    if ( TabFragment.showingChat ) {
                        chat_fab.setVisibility( View.VISIBLE );
                    } else {
                        dialer_fab.setVisibility( View.VISIBLE );
                    }
                }
            }
        } );
        // Built only once. onStart connects it, onStop disconnects it, and onConnected reads the
        // last known location from it.
        if ( mGoogleApiClient == null ) {
            mGoogleApiClient = new GoogleApiClient.Builder( this )
                    .addApi( LocationServices.API )
                    .addConnectionCallbacks( this )
                    .addOnConnectionFailedListener( this )
                    .build( );
        }
    }

    /**
     * Opens or closes the more menu and then flips TabFragment.moreOpen. dismissMoreMenu is called
     * before the flip because it only animates while the flag is still true.
     */
    public void toggleMoreLayout() {

            if (TabFragment.moreOpen) {
                dismissMoreMenu();
            } else {
                // Opening plays the slide-up animation and also shows the transparent backdrop
                // behind the menu.
                Animation transform_anim = AnimationUtils.loadAnimation( this, R.anim.more_layout_up );
                moreLayout.startAnimation( transform_anim );
                moreLayout.setVisibility( View.VISIBLE );
                transparentView.setVisibility( View.VISIBLE );
            }
            TabFragment.moreOpen = !TabFragment.moreOpen;
    }

    /**
     * Runs each time the screen returns. It checks permissions and the account, refreshes the
     * header, sets up add/transfer-call mode or the requested start tab, and applies the server
     * security mode. It then connects the socket and updates this user's chat availability badge.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "SMA-X check permissions in MAT");

        /*
         * If we no longer have all permissions, return to login.
         */
        inForeground = true;
        PermissionsHelper phelp = new PermissionsHelper();
        if (!phelp.permissionsGranted(this )) {
            kickToLogin();
        }

        // Account and header are checked again on every resume because edits made in pushed
        // fragments, such as the profile editor, can change them.
        testForActiveAccount();
        setupNavigationHeader();

        // mAddOrTransferCall is inherited state. In this mode the two call buttons become end-call
        // and back, both handled by addCallButtonListener, and the dialer opens so a number can be
        // entered.
        if (mAddOrTransferCall) {
            mEndCallButtonView.setVisibility( View.GONE );
            rightButtonLayout.setVisibility( View.GONE );

            mButtonBack.setVisibility( View.VISIBLE );
            mButtonEndCall.setVisibility( View.VISIBLE );
            mButtonEndCall.setImageResource( R.drawable.ic_call_end_white_36dp );
            mButtonBack.setImageResource( R.drawable.ic_arrow_back_white_36dp );
            mButtonEndCall.setOnClickListener( addCallButtonListener );
            mButtonBack.setOnClickListener( addCallButtonListener );
            showDialer( ); //open dialer when adding or transferring call
        } else {
            // Normal mode hides every call-control button and honours a starting_screen extra from
            // the launching intent.
            mEndCallButtonView.setVisibility( View.GONE );
            rightButtonLayout.setVisibility( View.GONE );
            mButtonBack.setVisibility( View.GONE );
            mButtonEndCall.setVisibility( View.GONE );
            try {
                Bundle b = getIntent( ).getExtras( );
                if (b != null) {
                    starting_screen = b.getString( "starting_screen", "" );
                    // chat_tab selects tab 2 only when chat is enabled. call_history selects tab 3
                    // with chat enabled and tab 2 without, so the index follows whether the chat
                    // tab exists. Any other value leaves the current tab.
                    switch (starting_screen) {
                        case "chat_tab":
                            if(User.chatEnabled()) TabFragment.tabLayout.getTabAt( 2 ).select( );
                        break;
                        case "call_history":
                            //Check if user has chat and sms
                            if(User.chatEnabled()) {
                                TabFragment.tabLayout.getTabAt( 3 ).select( );
                            } else {
                                TabFragment.tabLayout.getTabAt( 2 ).select( );
                            }
                        break;
                        default:
                        break;
                    }
                }
            } catch ( Exception e ) {
                // tabLayout is static and getTabAt returns null for a missing index, so failures
                // here are only logged.
                e.printStackTrace( );
            }

        }

        LocalizationHelper.setupCountryCode(MainActivityTabbed.this);
        // Server UI config sets how a legacy-security login is treated. force_reset and
        // reject_and_email send a legacy-mode user back to login, and warn only shows a dialog. A
        // null security scope forces login under any mode.
        String sec_mode = User.checkUIConfig( "PORTAL_LEGACY_WINDOW_BEHAVIOR", null );

        if ( "force_reset".equals( sec_mode ) && User.getSecurityLegacyMode( ) ) {
            kickToLogin( );
            return;
        }

        if ( "reject_and_email".equals( sec_mode ) && User.getSecurityLegacyMode( ) ) {
            kickToLogin( );
            return;
        }

        if ( User.getSecurityNullScope( ) ) {
            kickToLogin( );
            return;
        }
        boolean secure = User.isSecure( );


        if ( "warn".equals( sec_mode ) ) {
            if ( !secure ) {
                // warningShown is static, so the warning appears at most once per process, even
                // when the activity is recreated.
                if ( !warningShown ) {
                    AlertDialog.Builder builder = new AlertDialog.Builder( this );
                    builder.setTitle( getResources( ).getString( R.string.android_legacy_login_error_title ) );
                    builder.setMessage( getResources( ).getString( R.string.android_legacy_login_warn ) );
                    builder.setPositiveButton( R.string.okay, new DialogInterface.OnClickListener( ) {
                        @Override
                        public void onClick( DialogInterface dialog, int id ) {
                        } //nothing to do
                    } );
                    builder.setCancelable( false );
                    AlertDialog dialog = builder.create( );
                    dialog.show( );
                    warningShown = true;
                }
            }
        }

        // Security flags are cleared only after every check above has read them.
        User.resetSecurityValues( false );

        //Initialize socket if null
        if ( mSocket == null ) {
            try {
                String apiHostname = User.getApiHostname();
                int thirdSlashIndex = apiHostname.indexOf( '/', 9 );
                String hostAndPort = apiHostname.substring( 0, thirdSlashIndex );
                String remainingPath = apiHostname.substring( thirdSlashIndex );
                mSocket = IO.socket( hostAndPort + ":8001" );
            } catch ( URISyntaxException e ) {
                e.printStackTrace( );
            }
        }

        //Event Listeners
        mSocket.on( Socket.EVENT_CONNECT, onConnect );
        mSocket.on( Socket.EVENT_DISCONNECT, onDisconnect );
        mSocket.on( Socket.EVENT_CONNECT_ERROR, onConnectError );
        mSocket.on( Socket.EVENT_CONNECT_TIMEOUT, onConnectError );
        mSocket.on( "uc-mesg", onNewMessage );
        mSocket.on( "chatavailable", onAvailabilityUpdate );

        // Connects only when not already connected, so a resume while connected keeps the existing
        // session.
        if ( !mSocket.connected( ) ) mSocket.connect( );

        // The header badge shows when this user's extension is in the latest availability set.
        // availableContacts is null until the first chatavailable event, which keeps the badge
        // hidden.
        if ( ServerContact.availableContacts != null && ServerContact.availableContacts.containsKey( User.getExtension( ) ) ) {
            findViewById( R.id.header_left_border_circle ).setVisibility( View.VISIBLE );
            findViewById( R.id.header_chat_availability ).setVisibility( View.VISIBLE );
        } else {
            findViewById( R.id.header_left_border_circle ).setVisibility( View.INVISIBLE );
            findViewById( R.id.header_chat_availability ).setVisibility( View.INVISIBLE );
        }
    }

    @Override
    protected void onStart() {
        // Paired with the disconnect in onStop, so location is only queried while the activity is
        // visible.
        mGoogleApiClient.connect( );
        super.onStart( );
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect( );
        super.onStop( );
    }

    @Override
    public void onConnected( Bundle connectionHint ) {
        // When a last location exists, country code setup runs again so it can take the location
        // into account. Without location permission getLastLocation throws SecurityException,
        // which is ignored.
        try {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );
            if ( mLastLocation != null ) {
                LocalizationHelper.setupCountryCode( MainActivityTabbed.this );
            }
        } catch (SecurityException se) {
            // not likely
        }
    }

    @Override
    public void onConnectionSuspended( int i ) {

    }

    @Override
    public void onConnectionFailed( ConnectionResult connectionResult ) {

    }

    @Override
    public void onPause() {
        // Dismisses a pending cellular-call dialog so it does not outlive the window. inForeground
        // is cleared so that new chat messages raise notifications.
        if (pd != null) {
            pd.dismiss( );
        }
        inForeground = false;
        super.onPause( );
    }

    @Override
    public void onBackPressed() {

        // Back is resolved in priority order. Close the more menu, confirm discarding a contact
        // edit, return to an active call, close the drawer, pop a pushed screen, and finally use
        // the default behaviour.
        if (TabFragment.moreOpen) {
            toggleMoreLayout();
            return;
        }

        // While a contact is being added or edited, back first asks before discarding. Discard
        // clears the flag before popping so the next back is not intercepted again; Cancel keeps
        // the screen.
        if ( AddEditContactFragment.addingOrEditing ) {
            // Hides the soft keyboard, if some view has focus, before the dialog appears.
            if (getCurrentFocus() != null) {
                // Hide keyboard
                InputMethodManager imm = ( InputMethodManager ) getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow( getCurrentFocus( ).getWindowToken( ), 0 );
            }

            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setMessage( getString( R.string.discard_changes ) );
            builder.setPositiveButton( R.string.discard, new DialogInterface.OnClickListener( ) {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    AddEditContactFragment.addingOrEditing = false;
                    getSupportFragmentManager().popBackStack();
                }
            } );
            builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener( ) {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                }
            } );
            builder.create( ).show( );
        } else {
            int backStackEntryCount = getSupportFragmentManager( ).getBackStackEntryCount( );

            /*
             * If on a call, return to the call
             */
            if ( onCall( ) ) {
                // Leaving through back also cancels any pending add, transfer or assisted
                // transfer.
                checkCallStatus();
                mAddOrTransferCall = false;
                CallActiveFragmentBase.assistTransfer = false;
                Log.d(TAG, "3 assistTransfer = false");
                return;
            }

            if ( drawerOpen ) {
                mDrawerLayout.closeDrawers( );
            } else if ( backStackEntryCount > 0 ) {
                // The title is hidden before popping, and the floating buttons are set to match
                // the visible tab.
                getSupportActionBar().setDisplayShowTitleEnabled( false );
                getSupportFragmentManager( ).popBackStack( );
                if ( TabFragment.showingChat ) {
                    dialer_fab.setVisibility( View.GONE );
                    chat_fab.setVisibility( View.VISIBLE );
                } else {
                    dialer_fab.setVisibility( View.VISIBLE );
                    chat_fab.setVisibility( View.GONE );
                }
            } else {
                if ( onCall( ) ) {
                    checkCallStatus();
                    mAddOrTransferCall = false;
                } else {
                    super.onBackPressed( );
                }
            }
        }
    }

    /**
     * Sends the user to login when no account is active, whatever the stored account count is. It
     * also does so when the username, password or domain is an empty string.
     */
    public void testForActiveAccount() {
        if ( !DatabaseManager.getInstance( ).haveActiveAccount( ) ) {
            if ( DatabaseManager.getInstance( ).getAccountCount( ) == 0 ) {
                kickToLogin();
            } else {
                kickToLogin();
            }
        }

        if ( "".equals( User.getUsername( ) ) || "".equals( User.getPassword( ) ) || "".equals( User.getDomain( ) ) ) {
            kickToLogin();
        }
    }

    /**
     * Opens LoginActivity, resets ContactFragment's static state machine, and finishes this
     * activity. finish does not stop the calling method, so callers that must stop return right
     * after calling this, as onResume does.
     */
    private void kickToLogin() {
        Log.e( TAG, "No account found. returning to LoginActivity." );
        startActivity( new Intent( this, LoginActivity.class ) );
        ContactFragment.resetStateMachine();
        finish();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState ) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // The add-contact action passes Contact Position -1, whereas showEditContact passes a real
        // list position.
        if ( item.getItemId( ) == R.id.action_bar_add_contact ) {
            Bundle args = new Bundle();
            args.putInt("Contact Position", -1);
            showAddContact( args );
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Maps drawer positions 0 to 4 to answering rules, greetings, settings, about and logout,
     * closing the more menu first. Any other position does nothing. The show methods ignore their
     * View argument, so null is passed.
     */
    public void showNavItemSelected( int position ) {

        if ( TabFragment.moreOpen ) {
            toggleMoreLayout();
        }

        switch ( position ) {
            case 0:
                showAnsweringRules( null );
                break;
            case 1:
                showGreetings( null );
                break;
            case 2:
                showSettings( null );
                break;
            case 3:
                showAbout( null );
                break;
            case 4:
                showLogout( null );
                break;
        }

    }

    // region Nav fragment setup
    public void setupNavigationHeader() {
        // The answering-rules fetch runs only when the UI config enables it, and it is enabled by
        // default. The running task is kept in a static field of AnsweringRuleFragment.
        if ( User.checkBoolUIConfig( "MOBILE_ANDROID_ENABLE_ANSWERING_RULES", true ) ) {
            AnsweringRuleFragment.getAnsweringRulesTask = new AnsweringRule.GetAnsweringRulesTask( ).execute( this, this );
        }

        /*
         * Populate navigation drawer header with user's information
         * We need to reload it every time so it can catch updates
         */
        final String fullName = User.getFullName();

        final String initials = User.getInitials();
        String statusMessage = User.getStatusMessage();
        // A null extension is shown as empty text.
        final String extensionText = User.getExtension() != null ? User.getExtension() : "";

        // The status line is shown only for a non-empty status message.
        if (!"".equals(statusMessage)) {
            findViewById(R.id.header_user_status_layout).setVisibility(View.VISIBLE);
            TextView headerStatusMessage = (TextView) findViewById(R.id.header_user_status_message);
            headerStatusMessage.setText(statusMessage);

        } else {
            findViewById(R.id.header_user_status_layout).setVisibility(View.GONE);
        }
        final CircleImageView userImageCircle = (CircleImageView) findViewById(R.id.header_user_circle_image);
        TextView userFullName = (TextView) findViewById(R.id.header_user_full_name);
        userFullName.setText(fullName);

        // An empty image URL shows initials on a grey circle. Otherwise Picasso loads the URL into
        // the circle, showing the default image until the download finishes.
        if (User.user.getGravitarURL().equals("")) {
            CircleImageView profileImage = (CircleImageView) findViewById(R.id.header_user_circle_image);
            profileImage.setImageResource(R.color.profile_grey);
            TextView profileInitials = (TextView) findViewById(R.id.header_user_image_initials);
            profileInitials.setText(initials);
        } else {
            Picasso.get().load(User.user.getGravitarURL())
                    .placeholder(R.drawable.gravitar_default)
                    .into(userImageCircle);

        }

        TextView userLogin = (TextView) findViewById(R.id.header_user_login);
        userLogin.setText(extensionText);

        View.OnClickListener profileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUserProfile();
            }
        };
        findViewById(R.id.header_user_profile_layout).setOnClickListener(profileClickListener);
        findViewById(R.id.header_user_circle_image).setOnClickListener(profileClickListener);

    }

    /**
     * Shows exactly one floating button: the dialer button when dialer is true, the new-chat
     * button otherwise.
     */
    public void changeVisibleFab( boolean dialer ) {
        if ( dialer ) {
            dialer_fab.setVisibility( View.VISIBLE );
            chat_fab.setVisibility( View.GONE );
        } else {
            chat_fab.setVisibility( View.VISIBLE );
            dialer_fab.setVisibility( View.GONE );
        }
    }

    /**
     * Looks up the two floating buttons and wires their clicks. The dialer button collapses any
     * open search and logs an analytics event. It then brings CallActivity forward when a call is
     * active, or pushes the dialer. The chat button opens a new-chat screen.
     */
    public void setupFAB() {
        dialer_fab = ( FloatingActionButton ) findViewById( R.id.fab_dialpad );
        chat_fab = ( FloatingActionButton ) findViewById( R.id.fab_chat );
        final Context context = this;
        dialer_fab.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                if (TabFragment.menu != null && TabFragment.menu.findItem( R.id.action_bar_search ) != null) {
                    TabFragment.menu.findItem( R.id.action_bar_search ).collapseActionView( );
                }
                mTracker.send( new HitBuilders.EventBuilder( )
                        .setCategory( "FAB" )
                        .setAction( "Selected" )
                        .build( ) );


                if ( onCall( ) ) {
                    checkCallStatus();
                    Intent i = new Intent( context, CallActivity.class );
                    // REORDER_TO_FRONT brings an existing CallActivity forward instead of stacking
                    // a second one.
                    i.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                    startActivity( i );

                } else {
                    showDialer( );
                }

            }
        } );
        chat_fab.setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick( View v ) {
                showNewChat();
            }
        } );
    }

    /**
     * "306#" on the dial pad shows the debug screen over the current one; its "Disable Debug"
     * takes it away again.
     */
    public void onEventMainThread( ActivityDebugOptionsUIEvent event ) {
        // EventBus calls onEventMainThread on the main thread. The debug screen is kept in the
        // platform fragment manager under TAB_DEBUG, apart from the support manager used
        // elsewhere, and its presence by tag decides between adding and removing it.
        android.app.Fragment debug = getFragmentManager( ).findFragmentByTag( AppConstants.TAB_DEBUG );
        if ( debug == null ) {
            getFragmentManager( ).beginTransaction( ).add( R.id.containerView, DebugFragment.newInstance( "" ), AppConstants.TAB_DEBUG ).commit( );
        } else {
            getFragmentManager( ).beginTransaction( ).remove( debug ).commit( );
        }
    }

    public void showDialer( ) {
        // Refreshes the line number, then pushes the dialer. The transfer flag and line id
        // inherited from MainActivity are passed along, with a fixed last argument of -1.
        checkMobile( );

        DialerTextFragment fragment = DialerTextFragment.newInstance( false, mTransferCall, mTransferLineID, -1 );

        findViewById( R.id.toolbar_dropshadow ).setVisibility( View.GONE );

        // The tag lets other code find the dialer by name, and the back-stack entry makes back
        // close it.
        getSupportFragmentManager( ).beginTransaction( ).replace( R.id.containerView, fragment, "DialerTextFragment" ).addToBackStack( null ).commit( );
    }
    // endregion

    public void callNumber( final String num ) {

        // Places a call to num. Emergency numbers are never placed by the app. Otherwise, once
        // SNAPApplication allows calling, calltype.enable picks the path: 0 calls through the app
        // with PlaceCallUIEvent, 1 calls over cellular, and 2 asks the user.
        boolean emergencyCall = false;
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences( this );

        // On a new call, always default to call through app unless user selects to call by cell via
        // prompt.
        int enableCellCallPrompt = SP.getInt("calltype.enable", 0);
        // PhoneNumberUtils checks num against the emergency numbers the device knows for its
        // region.
        if (PhoneNumberUtils.isEmergencyNumber(num)) {
            emergencyCall = true;
        }

        /*
         * Emergency numbers are handed over to the phone app when a line number is known
         */
        if ( emergencyCall ) {
            String etext = "Sorry, this app doesn't currently support calling emergency numbers. Please complete your call from your Phone app.";
            Toast.makeText( this, etext, Toast.LENGTH_SHORT ).show( );

            // ACTION_DIAL only fills the number into the phone app; the user still starts the call
            // there. If an app call is active, holdForegroundLine is called on the foreground line
            // first.
            if ( num != null && mobileNumber != null && PhoneNumberUtils.isEmergencyNumber( num )) {
                Uri callUri = Uri.parse( "tel:" + num );

                Intent ie911 = new Intent( Intent.ACTION_DIAL, callUri );
                if ( onCall( ) ) {
                    try {
                        IVService.getInstavoipMgr( ).holdForegroundLine( true, true );
                    } catch ( Exception e ) {
                        e.printStackTrace( );
                    }

                }

                Log.d( TAG, "Calling 911 (or equivalent)" );
                startActivity( ie911 );
            }
            // The emergency path returns here whether or not the dialer was opened.
            return;
        }

        if ( !SNAPApplication.ableToPlaceCall( this ) ) {
            return;
        }

        // Closes the top pushed screen, such as the dialer, through the normal back handling
        // before the call starts.
        if ( getSupportFragmentManager( ).getBackStackEntryCount( ) > 0 ) {
            onBackPressed( );
        }

        if ( num != null && num.length( ) > 0 ) {

            // During an active call the number always goes through the app, and the cell-call
            // preference is ignored.
            if ( onCall( ) ) {
                rightButtonLayout.setVisibility( View.GONE );
                AppLog.d( TAG, "UI event to place call to number: " + num );
                EventBus.getDefault().post( new PlaceCallUIEvent(num) );

            } else {

                switch ( enableCellCallPrompt ) {
                    case 0:

                        // Hide the call button layout before calling.
                        rightButtonLayout.setVisibility( View.GONE );
                        AppLog.d( TAG, "UI event to place call to number: " + num );
                        EventBus.getDefault().post( new PlaceCallUIEvent(num) );

                        break;

                    // Place cellular call.
                    case 1:
                        placeCellularCall( num );
                        break;

                    // Ask mode shows a two-item list. Index 0 is the app and index 1 is cellular,
                    // following the order in which the items are added below.
                    case 2:
                        Drawable iconApp = getResources( ).getDrawable( R.drawable.ic_phone_android_black_24dp );
                        Drawable iconCell = getResources( ).getDrawable( R.drawable.ic_dialer_sip_black_24dp );
                        try {
                            // Alpha 138 of 255 dims both icons to about 54 percent opacity. A null
                            // drawable is ignored by the catch.
                            iconApp.setAlpha( 86 + 52 );
                            iconCell.setAlpha( 86 + 52 );
                        } catch ( NullPointerException npe ) {
                            // Do nothing
                        }

                        MaterialSimpleListAdapter call_type_adapter = new MaterialSimpleListAdapter( new MaterialSimpleListAdapter.Callback( ) {
                            @Override
                            public void onMaterialListItemSelected( MaterialDialog dialog, int index, MaterialSimpleListItem item ) {

                                switch ( index ) {
                                    // Call via app
                                    case 0:
                                        // When Don't ask again is ticked, the chosen type is saved
                                        // to calltype.enable so later calls skip this dialog.
                                        if ( SP.getBoolean( "call_prompt_disabled", false ) ) {
                                            SP.edit( ).putInt( "calltype.enable", 0 ).apply( );
                                        }

                                        // Hide the call button layout before calling.
                                        rightButtonLayout.setVisibility( View.GONE );
                                        AppLog.d( TAG, "UI event to place call to number: " + num );
                                        EventBus.getDefault().post( new PlaceCallUIEvent(num) );
                                        dialog.dismiss( );
                                        break;

                                    case 1:
                                        if ( SP.getBoolean( "call_prompt_disabled", false ) ) {
                                            SP.edit( ).putInt( "calltype.enable", 1 ).apply( );
                                        }

                                        placeCellularCall( num );
                                        dialog.dismiss( );
                                        break;

                                }
                            }
                        } );

                        call_type_adapter.add(
                                new MaterialSimpleListItem.Builder( this )
                                        .content( "Call via " + getString( R.string.app_name ) )
                                        .icon( iconCell )
                                        .backgroundColor( Color.WHITE )
                                        .build( ) );

                        call_type_adapter.add(
                                new MaterialSimpleListItem.Builder( this )
                                        .content( "Call via Cellular" )
                                        .icon( iconApp )
                                        .backgroundColor( Color.WHITE )
                                        .build( ) );

                        new MaterialDialog.Builder( this )
                                .title( R.string.cell_prompt_dialog )
                                .adapter( call_type_adapter, null )
                                .checkBoxPromptRes( R.string.dont_ask_again, false, new CompoundButton.OnCheckedChangeListener( ) {
                                    @Override
                                    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                                        // Only records the checkbox state. calltype.enable is
                                        // written later, when the user picks a call type.
                                        SP.edit( ).putBoolean( "call_prompt_disabled", isChecked ).apply( );
                                    }
                                } )
                                .build( )
                                .show();
                        break;
                }
            }

        }
    }

    public void transferNumber(int transferType, String num) {
        // Posts the transfer request on EventBus; transferType and num are passed through
        // unchanged.
        EventBus.getDefault().post( new CallTransferUIEvent( transferType, num ) );
    }

    /*
     * Place call on cellular network
     */
    private void placeCellularCall( final String destin ) {
        // Shows a cancelable progress dialog naming the destination and sends a click-to-call API
        // request on a worker thread. A second thread dismisses the dialog after ten seconds. Each
        // call replaces the static pd.
        pd = new ProgressDialog( this );
        pd.setMessage( getString( R.string.cellular_call_wait_message_1 ) + " " + FormatPhoneNumber.format( destin ) + ".\n" + getString( R.string.cellular_call_wait_message_2 ) );
        pd.setIndeterminate( true );
        pd.setCancelable( true );
        pd.show( );

        Thread callOut = new Thread( new Runnable( ) {
            @Override
            public void run() {
                // Gives this worker thread a Looper, which any Handler or Toast created during the
                // API call requires.
                Looper.prepare();

                String sipUser = User.getExtension() + "@" + User.getDomain();
                // The call id joins a fixed prefix, the domain and the current epoch milliseconds
                // (mobileClick2Call_<domain>_<millis>), so repeated requests get distinct ids.
                String callId = "mobileClick2Call_" + User.getDomain() + "_" + Long.toString( System.currentTimeMillis() );
                String destination = destin;
                String origination = FormatPhoneNumber.removeFormat( mobileNumber );

                // destination is sent as a SIP URI on SNAPApplication.hostname, and origination is
                // the device number with its formatting removed. Both are URL-encoded so
                // characters such as + survive in the query string.
                SNAPApplication.getApiData( "call", "call", "callid=" + callId + "&uid=" + sipUser + "&destination=sip:" + Uri.encode( destination ) + "@" + SNAPApplication.hostname + "&origination=" + Uri.encode( origination ) );
            }
        } );
        callOut.start();

        /*
         * Time out the progress dialog after ten seconds
         */
        Thread timeOut = new Thread( new Runnable( ) {
            @Override
            public void run() {
                try {
                    // The dialog is dismissed after the wait whether or not the request has
                    // finished; the user can also cancel it sooner.
                    Thread.sleep( 10000 );
                    if ( pd != null ) {
                        pd.dismiss( );
                    }
                } catch ( InterruptedException ie ) {

                }
            }
        } );
        timeOut.start();
    }

    /**
     * Opens the conversation with a contact by extension. The String overload below does the same
     * for a raw number, and both use the argument key number and the tag ChatAndSMSDetailsFrag.
     */
    public void showChat( Contact contact ) {
        Bundle args = new Bundle();

        String extension = contact.getExtension();
        args.putString( "number", extension );
        FragmentTransaction transaction = getSupportFragmentManager( ).beginTransaction( );
        ChatAndSMSDetailsFragment details = new ChatAndSMSDetailsFragment();
        details.setArguments(args);
        transaction.replace( R.id.containerView, details, "ChatAndSMSDetailsFrag" ).addToBackStack( null ).commit( );
    }

    public void showChat( String number ) {
        Bundle args = new Bundle();
        args.putString( "number", number );
        FragmentTransaction transaction = getSupportFragmentManager( ).beginTransaction( );
        ChatAndSMSDetailsFragment details = new ChatAndSMSDetailsFragment();
        details.setArguments(args);
        transaction.replace( R.id.containerView, details, "ChatAndSMSDetailsFrag" ).addToBackStack( null ).commit( );
    }

    /**
     * The caller supplies the arguments, including Contact Position.
     */
    public void showAddContact(Bundle args) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AddEditContactFragment addContact = new AddEditContactFragment();
        addContact.setArguments(args);
        transaction.replace(R.id.containerView, addContact, "AddEditContactFragment").addToBackStack(null).commit();
    }

    public void showContactDetails( Bundle args ) {
        FragmentTransaction transaction = getSupportFragmentManager( ).beginTransaction( );
        ContactDetailsFragment contactDetails = new ContactDetailsFragment();
        contactDetails.setArguments(args);
        transaction.replace( R.id.containerView, contactDetails, "ContactDetailsFragment" ).addToBackStack( null ).commit( );
    }

    /**
     * position is put under Contact Position, the same key that the add path sets to -1.
     */
    public void showEditContact(int position ) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AddEditContactFragment addContact = new AddEditContactFragment();
        Bundle args = new Bundle();
        args.putInt("Contact Position", position);
        addContact.setArguments(args);
        transaction.replace(R.id.containerView, addContact, "AddEditContactFragment").addToBackStack(null).commit();
    }


    // Show the user's profile editor
    public void showUserProfile() {

        // Each nav screen closes the more menu first, then replaces the content with its fragment
        // on the back stack and logs the choice to analytics.
        if ( TabFragment.moreOpen ) {
            toggleMoreLayout();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        EditUserProfileFragment editUserProfile = new EditUserProfileFragment();
        mTracker.send( new HitBuilders.EventBuilder( ).setCategory( "Nav Menu" ).setAction( "User Profile Shown" ).build( ) );
        transaction.replace(R.id.containerView, editUserProfile, "EditUserProfileFragment").addToBackStack(null).commit();
    }

    public void showAnsweringRules(View v) {

        if ( TabFragment.moreOpen ) {
            toggleMoreLayout();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AnsweringRuleFragment answeringRuleFrag = new AnsweringRuleFragment();
        mTracker.send( new HitBuilders.EventBuilder( ).setCategory( "Nav Menu" ).setAction( "Answering Rules Selected" ).build( ) );
        transaction.replace(R.id.containerView, answeringRuleFrag, "AnsweringRuleFragment").addToBackStack(null).commit();
    }

    public void showGreetings(View v) {

        if ( TabFragment.moreOpen ) {
            toggleMoreLayout();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        GreetingsFragment greetingsFrag = new GreetingsFragment();
        mTracker.send( new HitBuilders.EventBuilder( ).setCategory( "Nav Menu" ).setAction( "Greetings Selected" ).build( ) );
        transaction.replace(R.id.containerView, greetingsFrag, "GreetingsFragment").addToBackStack(null).commit();
    }

    public void showSettings(View v) {

        if ( TabFragment.moreOpen ) {
            toggleMoreLayout();
        }

        // Refreshes mobileNumber, and with it the calltype.enable fallback, before settings open.
        checkMobile();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PreferencesFragment prefFrag = new PreferencesFragment();

        mTracker.send( new HitBuilders.EventBuilder( ).setCategory( "Nav Menu" ).setAction( "Settings Selected" ).build( ) );
        transaction.replace(R.id.containerView, prefFrag, "PreferencesFragment").addToBackStack(null).commit();
    }

    public void showAbout(View v) {

        if ( TabFragment.moreOpen ) {
            toggleMoreLayout();
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AboutFragment aboutScreenFrag = new AboutFragment();
        transaction.replace( R.id.containerView, aboutScreenFrag, "AboutFragment" ).addToBackStack( null ).commit( );

        try {
            // The title is set after commit. A missing action bar is ignored by the catch.
            getSupportActionBar().setTitle( getString( R.string.title_about ) );
        } catch ( Exception e ) {
            // do nothing
        }

        mTracker.send( new HitBuilders.EventBuilder( ).setCategory( "Nav Menu" ).setAction( "About Selected" ).build( ) );
    }

    private void showNewChat() {
        FragmentTransaction transaction = getSupportFragmentManager( ).beginTransaction( );
        NewChatFragment newChat = new NewChatFragment();
        transaction.replace( R.id.containerView, newChat, "NewChatFrag" ).addToBackStack( null ).commit( );

        try {
            // The title comes from a string resource chosen by User, depending on whether chat,
            // SMS or both are enabled.
            getSupportActionBar( ).setTitle( getString( User.getChatAndSmsResource() ) );
        } catch ( Exception e ) {
            // do nothing
        }
    }

    // user settings
    public void showBugReport( ) {
        // Builds a dialog around a note field. Send records the note as a breadcrumb and submits a
        // silent ACRA report; Cancel does nothing.
        final EditText input = new EditText( this );

        //Allow for four lines of notes from user to appear at one-time
        input.setMaxLines( 4 );

        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        // Margins are given in dp and converted to pixels. With density 2.0 they become 38 and 28
        // px, and the int cast drops any fraction.
        float d = getResources( ).getDisplayMetrics( ).density;
        params.leftMargin = ( int ) ( 19 * d );
        params.rightMargin = ( int ) ( 14 * d );
        input.setLayoutParams( params );
        container.addView( input );

        final Context context = this;
        final AlertDialog showBugDialog = new AlertDialog.Builder( this )
            .setTitle( getString( R.string.settings_submit_log_title ) )
            .setMessage( getString( R.string.settings_submit_log_message ) )
            .setPositiveButton( R.string.send, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {

                    String userText = input.getText( ).toString( );
                    SNAPApplication.trackBreadcrumb( "User notes: " + userText );

                    final SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences( context );

                    /*
                     * Make sure ACRA is enabled before sending the report, and disable it again
                     * after the report has been handed over
                     */
                    SP.edit( ).putBoolean( "acra.disable", false ).commit( );

                    String response = context.getString( R.string.settings_submit_log_thanks );
                    Toast.makeText( context.getApplicationContext( ), response, Toast.LENGTH_LONG ).show( );

                    try {
                        // ACRA is first enabled with a synchronous commit. Throwing and catching
                        // gives handleSilentException a real exception with a stack trace, and
                        // reporting is disabled again right after the report is handed over.
                        throw new RuntimeException( "User submitted log file." );
                    } catch ( Exception e ) {
                        ACRA.getErrorReporter( ).handleSilentException( e );
                        SP.edit( ).putBoolean( "acra.disable", true ).commit( );
                    }
                }
            } )
            .setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener( ) {
                public void onClick( DialogInterface dialog, int which ) {
                    // Do nothing.
                }
            } )
            .create( );  // Hold reference so we can set the focus listener on it after creation.

        // The dialog is created before this listener so the listener can force the soft keyboard
        // visible in the dialog's window once the field gains focus.
        input.setOnFocusChangeListener( new View.OnFocusChangeListener( ) {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                if ( hasFocus ) {
                    showBugDialog.getWindow( ).setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
                }
            }
        } );

        // The view is attached after creation so the dialog reference above already exists.
        showBugDialog.setView( container );
        showBugDialog.show( );
    }

    public void showLogout( View v ) {

        if ( TabFragment.moreOpen ) {
            toggleMoreLayout();
        }

        // Logout needs confirmation. Yes logs an analytics event and calls performLogout(false);
        // No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( getString( R.string.logout ) );
        builder.setMessage( getString( R.string.settings_logout_confirm ) );
        builder.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener( ) {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                mTracker.send( new HitBuilders.EventBuilder( ).setCategory( "Nav Menu" ).setAction( "Logout performed" ).build( ) );
                performLogout(false);
            }
        } ).setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener( ) {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
            }
        } );
        AlertDialog dialog = builder.create( );
        dialog.show( );
    }

    /**
     * Ends the session. It disconnects the socket and clears logged_in, then asks the server on a
     * worker thread to delete this device's push registration. It destroys the user and stored
     * accounts and tells account listeners to reconfigure. Finally it opens LoginActivity, drops
     * the service's foreground state and finishes.
     */
    public void performLogout(boolean isExitingApp) {
        mSocket.disconnect();
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences( this );
        SharedPreferences.Editor SPedit = SP.edit( );
        SPedit.putBoolean( "logged_in", false );
        SPedit.apply( );

        Thread th = new Thread( new Runnable( ) {
            @Override
            public void run() {
                String uid = User.getExtension();
                String domain = User.getDomain();
                // The push device is identified by its SIP AOR together with the token saved under
                // firebase_id. An empty token is sent when none was stored.
                String aor = "sip:" + User.user.getAorUsername() + "@" + User.user.getAorDomainName();
                SNAPApplication.getApiData( "push", "delete", "device=" + aor + "&user=" + uid + "&domain=" + domain + "&device_token=" + PreferenceManager.getDefaultSharedPreferences( getApplicationContext( ) ).getString( "firebase_id", "" ) );
            }
        } );
        th.start();

        User.user.destroyUser( getApplicationContext(), isExitingApp);
        SNAPApplication.deleteAccounts( );

        // Posting account reconfigure in order to update accounts
        EventBus.getDefault().post( new AccountReconfigureUIEvent() );

        Intent intent = new Intent( getApplicationContext( ), LoginActivity.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TASK );
        startActivity( intent );

        mIVService.stopForeground( true );
        finish( );
    }

    private void optionShowStop( ) {
        // Asks for confirmation; Yes performs the stop and No only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( getString( R.string.disconnect ) );
        builder.setMessage( getString( R.string.main_menu_stop_confirm ) );
        builder.setPositiveButton( android.R.string.yes, new DialogInterface.OnClickListener( ) {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                optionPerformStop();
            }
        } ).setNegativeButton( android.R.string.no, new DialogInterface.OnClickListener( ) {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
            }
        } );
        AlertDialog dialog = builder.create( );
        dialog.show( );
    }

    private void optionPerformStop( ) {
        // The VoIP manager is shut down first, while it is still reachable. Then the service
        // leaves the foreground, is unbound and stopped, and the activity finishes.
        IVService.getInstavoipMgr().shutdown();
        mIVService.stopForeground( true );
        doUnbindService( );
        stopService( new Intent( this, IVService.class ) );
        finish( );
    }

    public void optionRestartAccount( ) {
        // Shows a toast, then restarts every account through the phone line manager.
        Toast.makeText( this, getString( R.string.restarting_account ), Toast.LENGTH_SHORT ).show( );
        IVService.getInstavoipMgr( );
        InstavoipManager.getInstaVoIP( ).phoneLineManager( ).restartAllAccounts( );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Volume keys drive the music stream, with the system volume UI, only while no call line
        // is in use and vmailOrGreetingPlaying is true. Those key presses are then consumed so
        // default handling does not also run; every other case falls through to the default.
        if (IVService.getInstavoipMgr( ).linesInUseCount( ) != 0)
            return super.onKeyDown( keyCode, event );

        AudioManager audioManager = ( AudioManager ) getSystemService( Context.AUDIO_SERVICE );

        switch ( keyCode )
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if ( ! vmailOrGreetingPlaying )
                    return super.onKeyDown( keyCode, event );

                audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI );

                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                if ( ! vmailOrGreetingPlaying )
                    return super.onKeyDown( keyCode, event );

                audioManager.adjustStreamVolume( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI );

                return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    public void checkMobile() {
        try {
            String phone;
            TelephonyManager tMgr = ( TelephonyManager ) getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // getLine1Number throws SecurityException without phone-state permission, which is
                // treated the same as no number.
                phone = tMgr.getLine1Number();
            } catch (SecurityException se) {
                phone = "";
            }

            // No line number available: fall back to calling through the app
            if ("".equals(phone) || phone == null) {
                mobileNumber = null;
                SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(AndroidSoftphone.androidSoftphone);
                // Forcing calltype.enable to 0 makes callNumber use the app path instead of
                // cellular or the prompt.
                SP.edit().putInt("calltype.enable", 0).apply();
            } else {
                // Stored formatted; placeCellularCall strips the formatting again before sending.
                mobileNumber = FormatPhoneNumber.format(phone);
            }

        } catch ( Exception e ) {
            // do nothing
        }

    }

    // Socket.io
    private Emitter.Listener onConnect = new Emitter.Listener() {
        // Socket.IO calls listeners on its own thread, so each handler posts to the UI thread
        // before touching activity state.
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d( TAG, "socket connected" );
                    // isConnected keeps the subscriptions from being sent twice on one connection.
                    // onDisconnect resets it so that a reconnect subscribes again.
                    if ( !isConnected ) {


                        String extension = User.getExtension();
                        try {
                            String domain = User.getDomain();
                            String resource = User.user.getAorDomainName();
                            String token = User.user.getAccessToken();

                            // Subscribe to the user's contacts
                            JSONObject subContacts = new JSONObject();
                            subContacts.put( "domain", User.getDomain() );
                            subContacts.put( "type", "contacts" );
                            subContacts.put( "bearer", User.getAccessToken() );

                            // Subscribe to UC chat events filtered by the user's extension
                            JSONObject subStatus = new JSONObject();
                            subStatus.put( "domain", User.getDomain() );
                            subStatus.put( "type", "ucchat" );
                            subStatus.put( "bearer", User.getAccessToken() );
                            subStatus.put( "filter", User.getExtension() );

                            // Subscribe to the user's messages
                            JSONObject sub = new JSONObject();
                            sub.put( "domain", User.getDomain() );
                            sub.put( "type", "chat" );
                            sub.put( "bearer", User.getAccessToken() );
                            sub.put( "user", User.getExtension() );

                            // Three subscriptions go out, each carrying the domain and bearer
                            // token. The first is for the domain's contacts, the second for ucchat
                            // events filtered by this extension, and the third for this user's
                            // chat messages.
                            mSocket.emit( "subscribe", subContacts );
                            mSocket.emit( "subscribe", subStatus );
                            mSocket.emit( "subscribe", sub );
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                        isConnected = true;
                    }
                }
            });
        }

    };

    /**
     * Read and written only on the UI thread, through runOnUiThread in the socket handlers.
     */
    boolean isConnected = false;

    private Emitter.Listener onDisconnect = new Emitter.Listener( ) {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "socket diconnected");
                    isConnected = false;
                }
            });
        }
    };

    private Emitter.Listener onConnectError = new Emitter.Listener( ) {
        @Override
        public void call( final Object... args) {
            MainActivityTabbed.this.runOnUiThread( new Runnable( ) {
                @Override
                public void run() {
                    Log.e(TAG, "socket Error connecting");
                }
            });
        }
    };

    private Emitter.Listener onNewMessage = new Emitter.Listener( ) {
        // Handles a uc-mesg event. It drops the message when chat is disabled or the id was
        // already seen, then resolves a display title and builds a ConversationsList row. If
        // someone else sent it, the row is marked unread and a notification may be posted. Finally
        // it refreshes the list and any open conversation.
        @Override
        public void call( final Object... args) {
            runOnUiThread( new Runnable( ) {
                @Override
                public void run() {

                    if ( !User.chatEnabled() ) {
                        return;
                    }
                    // The first argument is the message JSON object.
                    JSONObject data = (JSONObject) args[0];

                    String id;
                    String from_uid;
                    String from_num;
                    String body;
                    String timestamp;
                    String session_id;

                    try {
                        id = data.getString( "id" );
                        // messageMap is shared with MyFirebaseMessagingService, so a message
                        // delivered by both push and socket is handled once. The id is recorded
                        // before any other field is read.
                        if ( MyFirebaseMessagingService.messageMap.containsKey( id ) ) {
                            return;
                        } else {
                            MyFirebaseMessagingService.messageMap.put( id, true );
                        }


                        String rx_hostname;
                        String user;
                        String domain;
                        String remote;
                        String smsani;
                        String first_timestamp;
                        String last_timestamp;
                        String last_text;
                        String last_from_uid;
                        String last_status;
                        String lastMessage = "";
                        String status;

                        from_uid = data.getString( "from_uid" );
                        from_num = from_uid;
                        // from_num is the part of from_uid before the @, so 1001@pbx becomes 1001.
                        if (from_uid.contains("@")) {
                            from_num = from_uid.substring( 0, from_uid.indexOf( "@" ) );
                        }

                        // The title falls back from a server contact's name, to a phone contact's
                        // name, to the raw from_uid.
                        String title = from_uid;
                        Contact c = ServerContact.getContactForNumber( from_num );
                        if ( c != null ){
                            title = c.getWholeName( );
                        } else {
                            c = PhoneContact.getContactForNumber( from_num );
                            if ( c != null )
                                title = c.getWholeName( );
                        }

                        String message = data.getString( "text" );
                        user = User.getExtension();
                        body = data.getString( "text" );
                        status = data.getString( "status" );
                        from_uid = data.getString("from_uid");
                        // When this user sent the message, the other party is term_uid, otherwise
                        // the sender. An empty value falls back to from_num, and a remote field in
                        // the payload overrides both below.
                        String defaultTo = User.getExtension() + "@" + User.getDomain();
                        if (from_uid.equals(defaultTo)) {
                            remote = data.getString("term_uid");
                        } else {
                            remote = data.getString("from_uid");
                        }
                        if ("".equals(remote)){
                            remote = data.getString("from_num");
                        }
                        // A contact with an empty name is shown by the remote address instead.
                        if ("".equals(title)) {
                            title = remote;
                        }
                        timestamp = data.getString( "timestamp" );
                        session_id = data.getString( "session_id" );
                        user = data.has( "user" ) ? data.getString( "user" ) : user;
                        domain = data.getString( "domain" );
                        remote = data.has( "remote" ) ? data.getString( "remote" ) : remote;
                        from_uid = data.getString( "from_uid" );
                        smsani = data.has( "smsani" ) ? data.getString( "smsani" ) : "";
                        first_timestamp = data.getString( "timestamp" );
                        last_timestamp = data.getString( "timestamp" );
                        last_text = data.getString( "text" );
                        last_from_uid = data.getString( "from_uid" );
                        last_status = data.getString( "status" );
                        lastMessage = "";
                        rx_hostname = data.getString( "rx_hostname" );

                        // Every field of the row comes from this one message: the first and last
                        // timestamps are both its timestamp, and lastMessage stays empty.
                        ConversationsList convoList = new ConversationsList( session_id, user, domain, remote, smsani, first_timestamp, last_timestamp, last_text, last_from_uid, last_status, lastMessage, timestamp, rx_hostname );
                        // Do not show notification if user was the sender.
                        if ( !data.getString( "from_uid" ).equals( User.getExtension( ) + "@" + User.getDomain( ) ) ) {

                            // The notification is skipped only when the chat tab is showing and
                            // the activity is in the foreground. The values 2 and chat_tab are
                            // passed to sendNotification unchanged.
                            if ( !TabFragment.showingChat || !inForeground )  {
                                SNAPApplication.sendNotification( getApplicationContext( ), title, message, 2, "chat_tab" );
                            }

                             // Only received messages are marked unread; a message this user sent
                             // keeps the server status.
                             convoList.setLastStatus("unread");

                        }

                        // Hands the row to ConversationsList.addUpdate and then refreshes the
                        // conversation list.
                        ConversationsList.addUpdate(convoList);

                        ChatAndSMSFragment.updateAdapter( );

                        // An open conversation view is fed the message only when
                        // ConversationSession.messages exists.
                        if ( ConversationSession.messages != null ) {
                            ChatAndSMSDetailsFragment.updateAdapter( new ConversationMessage( timestamp, data.getString( "type" ), body, from_uid, data.getString( "from_num" ), session_id ) );
                        }

                    } catch ( Exception e ) {
                        // A missing JSON field throws JSONException and drops the message, whose
                        // id has already been recorded.
                        e.printStackTrace();
                    }

                }
            });
        }
    };

    private Emitter.Listener onAvailabilityUpdate = new Emitter.Listener( ) {
        // Handles chatavailable, whose payload is an array of available extensions. It replaces
        // ServerContact.availableContacts wholesale, sets this user's header badge and each server
        // contact's chat flag, then re-sorts and redraws the server contact list.
        @Override
        public void call(final Object... args) {
            runOnUiThread( new Runnable( ) {
                @Override
                public void run() {
                    try {
                        JSONArray result = (JSONArray) args[0];

                        // The map serves as a set; every value stored is true.
                        Map<String,Boolean> availableContacts = new HashMap<>();
                        for ( int i = 0; i < result.length( ); i++ ) {
                            //Get user's status
                            String user = result.get( i ).toString( );
                            availableContacts.put( user, true );
                        }

                        ServerContact.availableContacts = availableContacts;

                        if ( availableContacts.containsKey( User.getExtension() ) ) {
                            findViewById( R.id.header_left_border_circle ).setVisibility( View.VISIBLE );
                            findViewById( R.id.header_chat_availability ).setVisibility( View.VISIBLE );
                        } else {
                            findViewById( R.id.header_left_border_circle ).setVisibility( View.INVISIBLE );
                            findViewById( R.id.header_chat_availability ).setVisibility( View.INVISIBLE );
                        }

                        for ( int i = 0; i < ContactFragment.serverAdapter.getCount( ); i++) {
                            Contact contact = ContactFragment.serverAdapter.getItem( i );
                            if ( availableContacts.containsKey( contact.getExtension( ) ) ) {
                                contact.setChatAvailable( true );
                            } else {
                                contact.setChatAvailable( false );
                            }
                        }

                    } catch (Exception e) {
                        // Any cast or lookup failure abandons the update before the sort and
                        // redraw. Contacts changed before the failure keep their new flags.
                        return;
                    }

                    // Collections.sort uses Contact's natural ordering.
                    Collections.sort( ServerContact.serverContacts );
                    ContactFragment.serverAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    private Emitter.Listener onPresenceUpdate = new Emitter.Listener( ) {
        @Override
        public void call(final Object... args) {
            runOnUiThread( new Runnable( ) {
                @Override
                public void run() {
                    try {
                        JSONArray result = (JSONArray) args[0];
                    } catch (Exception e) {
                        return;
                    }


                }
            });
        }
    };


    @Override
    public void onChatAndSMSFragmentInteraction( ConversationsList item ) {

        Log.d( TAG, "onChatAndSMSFragmentInteraction." );

        Bundle args = new Bundle();
        args.putString( "id", item.getId() );
        FragmentTransaction transaction = getSupportFragmentManager( ).beginTransaction( );
        ChatAndSMSDetailsFragment details = new ChatAndSMSDetailsFragment( );
        details.setArguments( args );
        transaction.replace( R.id.containerView, details, "ChatAndSMSDetailsFrag" ).addToBackStack( null ).commit( );
    }

    private void createNotificationChannel() {

        // On API 26 and above, registers channel id 1 for chat messages at high importance with
        // badges. Creating a channel that already exists keeps the user's importance setting.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            CharSequence name = "Chat";
            String description = "Channel for Chat and SMS Messages";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel( "1", name, importance );
            channel.setDescription( description );
            channel.setShowBadge( true );

            NotificationManager notificationManager = getSystemService( NotificationManager.class );
            notificationManager.createNotificationChannel( channel );
        }
    }

    public void changeCallAvailability(int status) {
        // Colours the header ring by status. 1 and 2 each set their own fixed opaque colour, and
        // any other value sets a third.
        if (status == 1) {
            CircleImageView v = (CircleImageView) findViewById(R.id.header_border_circle);
            v.setImageDrawable(new ColorDrawable(0xFF00AA00));
        } else if (status == 2) {
            CircleImageView v = (CircleImageView) findViewById(R.id.header_border_circle);
            v.setImageDrawable(new ColorDrawable(0xFFAA0000));
        } else {
            CircleImageView v = (CircleImageView) findViewById(R.id.header_border_circle);
            v.setImageDrawable(new ColorDrawable(0xFF999999));
        }
    }

    /**
     * Hides the more menu with the slide-down animation and returns true if it was open, false
     * otherwise. It leaves TabFragment.moreOpen unchanged, so any caller other than
     * toggleMoreLayout must reset that flag itself.
     */
    public boolean dismissMoreMenu( ) {
        if ( TabFragment.moreOpen ) {
            Animation transform_anim = AnimationUtils.loadAnimation( this, R.anim.more_layout_down );
            moreLayout.startAnimation( transform_anim );
            moreLayout.setVisibility( View.GONE );
            transparentView.setVisibility( View.GONE );
            return true;
        }
        return false;
    }

    public void setupToolbarDrawer( Toolbar toolbar ) {
    }

}
