/*
 * Hosts the main screen: a ViewPager whose pages come from a list of TabButton views, one for each
 * tab type the user has, with the buttons scaled to follow swipes. onCreate picks or restores the
 * current page and builds the tabs. It then runs startup tasks that may open migration or upgrade
 * screens, start sync, fetch a message of the day and act on the launching intent's action and
 * extras; onNewIntent repeats the intent handling. mTabButtons is the same list object the pager
 * adapter reads, so rebuilding it changes what the adapter reports. Facebook authorization goes
 * through mFacebook, and its results come back through onActivityResult to listeners held by weak
 * reference.
 */
package com.velvevex.android.photos.activities.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.activities.AbstractMainMenuActivity;
import com.velvevex.android.photos.activities.TakePhotoActivity;
import com.velvevex.android.photos.cache.ApiCache;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.migration.MigrationActivity;
import com.velvevex.android.photos.migration.MigrationHelper;
import com.velvevex.android.photos.model.Motd;
import com.velvevex.android.photos.model.credentials.CredentialsManager;
import com.velvevex.android.photos.model.credentials.FacebookCredential;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.notifications.NotificationHelper;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.MotdOperation;
import com.velvevex.android.photos.sync.SyncManager;
import com.velvevex.android.photos.upgrade.UpgradeActivity;
import com.velvevex.android.photos.utils.AndroidUtils;
import com.velvevex.android.photos.utils.FacebookConnectHelper;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.TrackHelper;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.TabButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity which is responsible for:
 * - Handling tabs + layout + options menu
 */
public class MainActivity extends AbstractMainMenuActivity implements
                                                          View.OnClickListener,
                                                          ViewPager.OnPageChangeListener, 
                                                          DialogInterface.OnClickListener,
                                                          DialogInterface.OnCancelListener, OperationListener<Motd>{
   
        
    /**
     * Intent extra holding the ordinal of a TabButton.Type; selectTab turns it into a pager
     * position and removes it.
     */
    public static final String START_WITH_TAB = "com.velvevex.android.photos.activities.main.MainActivity.StartWithTab";
    /**
     * Boolean extra; when true the camera screen opens once and the extra is removed so it is not
     * acted on again.
     */
    public static final String TAKE_PHOTO = "com.velvevex.android.photos.activities.main.MainActivity.takePhoto";
    /**
     * Boolean extra marking a launch from a notification; the click is tracked once, then the
     * extra is removed.
     */
    public static final String COMES_FROM_NOTIFICATION = "com.velvevex.android.photos.activities.main.MainActivity.comeFromNotification";
    /**
     * Boolean extra asking for the connect-or-login screen; removed once handled.
     */
    public static final String LAUNCH_CONNECT_SCREEN = "com.velvevex.android.photos.activities.main.MainActivity.LAUNCH_CONNECT_SCREEN";
    
    /**
     * Bundle keys for the state kept when the activity is recreated, for example on rotation.
     */
    private static final String SAVED_STATE_CURRENT_PAGE = "CurrentPage";
    private static final String SAVED_STATE_MOTD = "CurrentMotd";
    private static final String TAG = "MainActivity";
        
    /**
     * Built on the same list object as mTabButtons, so its page count follows that list.
     */
    private FragmentPagerAdapter mFragmentPagerAdapter; 
    private ViewPager mPager;
       
    private ViewGroup mTabsLayout;
    
    private Facebook mFacebook;
    
    /**
     * Index into mTabButtons and the pager of the selected page; selectTab clamps it to the last
     * tab when it is out of range.
     */
    private int mCurrentPage = 0;
    /**
     * One button per shown tab, in TabButton.Type declaration order; button i matches pager page
     * i.
     */
    private ArrayList<TabButton> mTabButtons = new ArrayList<TabButton>();

    /**
     * Last message of the day received; saved across recreation so it is not fetched again and so
     * onCreateDialog can rebuild its dialog.
     */
    private Motd mCurrentMotd;
        
    
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mTabsLayout = (ViewGroup) findViewById(R.id.tabButtonsLayout);
        
        // The list is still empty here; initTabButtons fills it later, and the adapter reads its
        // size only when asked.
        mFragmentPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), mTabButtons);
       
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mFragmentPagerAdapter);
        mPager.setOnPageChangeListener(this);
        
        // Used by the authorize calls and by onActivityResult; the listeners read its access token
        // once authorization completes.
        mFacebook = new Facebook(FacebookConnectHelper.getFacebookAppId());
        
        mCurrentPage = getDefaultTab();

        
        
        //In case of screen rotation
        if (savedInstanceState != null){
        	// Restored before initTabButtons so that selectTab shows the saved page; a restored
        	// Motd makes performStartupTasks skip the fetch.
        	mCurrentPage = savedInstanceState.getInt(SAVED_STATE_CURRENT_PAGE, getDefaultTab());
        	mCurrentMotd = savedInstanceState.getParcelable(SAVED_STATE_MOTD);
        	
        }
        
        // initTabButtons must run after mPager is set, because it calls selectTab, which drives
        // the pager.
        initCameraButton();
        initTabButtons();
        
         
        performStartupTasks();
        
    }
    
    private int getDefaultTab(){
    	return CurrentUser.isLoggedIn() ? TabButton.Type.LIGHTBOX.ordinal() : TabButton.Type.EXPLORE.ordinal();
    }
	


	private void initCameraButton() {
	    if (!AndroidUtils.hasCamera(this)){
            findViewById(R.id.takePhotoButton).setVisibility(View.GONE);
        }
    }



	
    
    /**
     * Both the migration and the upgrade screen can be started in one call, each on top of this
     * activity. The message of the day is requested only when none was restored, and its result
     * arrives later in onSuccess or onFailure.
     */
    public void performStartupTasks(){
    	// Bring the data of an older version up to date
    	if (!CurrentUser.isMigrationFromV1Performed() && new MigrationHelper(this).doesDatabaseExist()) {
    		startActivity(new Intent(this, MigrationActivity.class));
    	}
    	if (CurrentUser.getLastRunningVersion() < AndroidUtils.getVersionCode()) {
    		startActivity(new Intent(this, UpgradeActivity.class));
    	}
    	
    	//Check the sync needed
        SyncManager.getInstance().startSyncAndCleanupIfNeeded(this);
        
        if (mCurrentMotd == null){
        	MotdOperation.create().executeAsync(this);
        }
        
        handleActions(getIntent());
        handleTakePhotoExtra(getIntent());
        
        //Check for notifications 
        handleNotificiation(getIntent());
    }
    
    
    /**
     * The existing instance is reused for the new intent: the requested tab is selected first,
     * then the same handlers as at startup run.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	selectTab(intent);
    	handleActions(intent);
    	handleTakePhotoExtra(intent);
    	handleNotificiation(intent);
    }
    
  
    /**
     * Each extra is removed once handled, so a recreated activity holding the same intent does not
     * repeat the tracking or reopen the screen.
     */
    private void handleNotificiation(Intent intent) {
		if (intent.getBooleanExtra(COMES_FROM_NOTIFICATION, false)){
			TrackHelper.trackEvent("Conversion", "Notification Click", NotificationHelper.getLastId());
			intent.removeExtra(COMES_FROM_NOTIFICATION);
		}
		if (intent.getBooleanExtra(LAUNCH_CONNECT_SCREEN, false)){
			intent.removeExtra(LAUNCH_CONNECT_SCREEN);
	    	startActivity(IntentUtils.buildConnectOrLoginIntent(this));
		}
		
	}


	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt(SAVED_STATE_CURRENT_PAGE, mCurrentPage);
    	outState.putParcelable(SAVED_STATE_MOTD, mCurrentMotd);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);    	
    }


	/**
	 * Relies on mCurrentPage being a valid index into mTabButtons.
	 */
	private TabButton.Type getCurrentTabType() {
	    return mTabButtons.get(mCurrentPage).getType();
    }
	

	/**
	 * Sync shows only on MY_PHOTOS. Refresh is hidden on MY_PHOTOS, shown on FACEBOOK or TWITTER
	 * only while connected to that network, and shown on all other tabs. Remove-tab shows only on
	 * the two social tabs, and import shows on MY_PHOTOS and LIGHTBOX.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TabButton.Type currentTab = getCurrentTabType();
		MenuItem sync = menu.findItem(R.id.sync);
		if (currentTab == TabButton.Type.MY_PHOTOS){
			sync.setVisible(true);
		}
		else{
			sync.setVisible(false);
		}
		
		MenuItem refresh = menu.findItem(R.id.refresh);
		if (currentTab == TabButton.Type.MY_PHOTOS){
			refresh.setVisible(false);
		}
		else if (currentTab == TabButton.Type.FACEBOOK){
			refresh.setVisible(CurrentUser.isConnectedTo(SocialNetwork.FACEBOOK));
		}
		else if (currentTab == TabButton.Type.TWITTER){
			refresh.setVisible(CurrentUser.isConnectedTo(SocialNetwork.TWITTER));
		}
		else if (currentTab == TabButton.Type.LIGHTBOX) {
		    refresh.setVisible(true); 
		}
		else{
			refresh.setVisible(true);
		}
			
		
		MenuItem removeTab = menu.findItem(R.id.removeTab);
		if (currentTab == TabButton.Type.FACEBOOK || currentTab == TabButton.Type.TWITTER){
			removeTab.setVisible(true);
		}
		else{
			removeTab.setVisible(false);
		}
		
		MenuItem addPhoto = menu.findItem(R.id.import_photo);
		addPhoto.setVisible(currentTab == TabButton.Type.MY_PHOTOS || currentTab == TabButton.Type.LIGHTBOX);
		
		return super.onPrepareOptionsMenu(menu);
		
	}
    

    
    /**
     * Refresh on the LIGHTBOX tab returns false without reaching the superclass. Remove-tab
     * toggles the current tab, which restarts the activity, and any other item goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
    	boolean selected = false;
    	//Refreshing the "home" is useless, if it's the current tab
    	if (!(item.getItemId() == R.id.refresh && mTabButtons.get(mCurrentPage).getType() == TabButton.Type.LIGHTBOX)){
    		if (item.getItemId()  == R.id.removeTab){
        		toggleTab(getCurrentTabType());
        		selected = true;
        	}
    		else{
    			selected = super.onOptionsItemSelected(item);
    		}
    	}
    	return selected;
    }
    
    

    
	/**
	 * ACTION_SEND with EXTRA_STREAM imports the shared photo. ACTION_VIEW is routed by path
	 * segments: mobile/connect/facebook opens connect-or-login, profile/<name> opens the user's
	 * wall, photo/<id> opens the photo flipper, and startapp just shows this screen. For example,
	 * path /photo/42 gives segments ["photo","42"] and photo id "42". Any other path, or any
	 * exception, shows a toast, finishes and relaunches the intent. Clearing the action stops the
	 * intent being handled again on a later call.
	 */
	private void handleActions(Intent intent) {
	    if (Intent.ACTION_SEND.equals(intent.getAction())){
	    	if (intent.getExtras().containsKey(Intent.EXTRA_STREAM)){
	    		Uri uri = (Uri)intent.getExtras().getParcelable(Intent.EXTRA_STREAM);
	    		importPhoto(uri);
	    	}
	    	intent.setAction(null);
	    }
	    else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData()!=null){
	    	try{
	    		//clear the component, else we can have infinite loop
	    		intent.setComponent(null);
		    	Uri uri = intent.getData();
		    	if (uri.getPathSegments().size() == 3 
		    			&& uri.getPathSegments().get(0).equals("mobile")
		    			&& uri.getPathSegments().get(1).equals("connect")
		    			&& uri.getPathSegments().get(2).equals("facebook")){
		    		//Link to connect to facebook
		    		startActivity(IntentUtils.buildConnectOrLoginIntent(this));
		    	}
		    	else if (uri.getPathSegments().size() == 2
		    			&& uri.getPathSegments().get(0).equals("profile")){
		    		String username = uri.getLastPathSegment();
		    		Intent intentWall = new Intent(this, WallPhotosActivity.class);
		    		intentWall.putExtra("username", username);
		    		startActivity(intentWall);
		    	}
		    	else if (uri.getPathSegments().size() == 2
		    			&& uri.getPathSegments().get(0).equals("photo")){
		    		String photoId = uri.getLastPathSegment();
		    		startActivity(IntentUtils.buildWallPhotoFlipperIntent(this, photoId, null));
		    	}
		    	else if (uri.getPathSegments().size() == 1
		    			&& uri.getPathSegments().get(0).equals("startapp")){
		    		//Don't have to do anything here. Just launch the main activity
		    	}
		    	else{
		    		finishAndRelaunchIntent(intent);
		    	}
		    	// Reached only when a route matched; the fallback above already finished the
		    	// activity.
		    	intent.setAction(null);
	    	}
	    	catch (Exception e){
	    		finishAndRelaunchIntent(intent);
	    	}
	    }    
    }
	
	
	/**
	 * Shows a toast, closes this screen and restarts the same intent.
	 */
	private void finishAndRelaunchIntent(Intent intent){
		Toast.makeText(this, R.string.main_unable_to_open_link, Toast.LENGTH_SHORT).show();
		finish();
		startActivity(intent);
	}
	
	/**
	 * Opens the camera as if the button had been pressed; the view argument is unused, so null is
	 * passed.
	 */
	private void handleTakePhotoExtra(Intent intent){
		if (intent.getBooleanExtra(TAKE_PHOTO, false)){
			intent.removeExtra(TAKE_PHOTO);
			onClickTakePhoto(null);
		}
	}
	
	
	/**
	 * Non-removable tab types are always added, and removable ones only when the user has them.
	 * Each button is added to the layout with this activity as its click listener. selectTab then
	 * runs before reinitTabScales because it clamps mCurrentPage, which reinitTabScales uses as an
	 * index.
	 */
	private void initTabButtons(){
        mTabButtons.clear();
        for (TabButton.Type type :TabButton.Type.values()){
        	if (!type.isRemovable() 
        			|| (type.isRemovable() && CurrentUser.hasTab(type))){
	            mTabButtons.add(type.buildTabButton(this));
	        }
        }
        mTabsLayout.removeAllViews();
        
        for (TabButton v: mTabButtons){
        	mTabsLayout.addView(v);
        	v.setOnClickListener(this);
        }
        
        selectTab(getIntent());
       
        reinitTabScales();
        
    }
	
	
	/**
	 * The extra's ordinal is mapped to a position through findTabPosition, so a tab that is not
	 * shown leaves the page unchanged. An out-of-range page is clamped to the last tab.
	 */
	private void selectTab(Intent intent){		
		if (intent.hasExtra(START_WITH_TAB)){
        	int tabType = intent.getIntExtra(START_WITH_TAB, TabButton.Type.EXPLORE.ordinal());
        	// The extra must be a valid index into TabButton.Type.values().
        	TabButton.Type type = TabButton.Type.values()[tabType];
        	    
        	mCurrentPage =  findTabPosition(type);
        	
        	//It should only happen once, so remove it
        	getIntent().removeExtra(START_WITH_TAB);
        }
		
		//Launch the current page
		if (mCurrentPage >= mTabButtons.size()){
			mCurrentPage = mTabButtons.size()-1;
			mPager.setCurrentItem(mTabButtons.size()-1);
		}
        else{
        	// setCurrentItem on the page already shown fires no onPageSelected; for example, page
        	// 0 on a fresh pager would never be tracked without this direct call.
        	if (mCurrentPage == mPager.getCurrentItem()){
        		//In this case, since onPageSelected won't be triggered...
        		//We want it to be called once anyway.
        		onPageSelected(mCurrentPage);
        	}
	        mPager.setCurrentItem(mCurrentPage);
        }
	}
	
	
	/**
	 * Linear search; returns mCurrentPage when the type has no button, so callers stay on the
	 * current page.
	 */
	private int findTabPosition(TabButton.Type tabType){
		int position = 0;
		for (TabButton b : mTabButtons){
			if (b.getType() ==  tabType){
				return position;
			}
			position++;
		}
		return mCurrentPage;
	}
	
	/**
	 * Shrinks every button to 0 and shows the current one at full scale; runs once a swipe has
	 * settled.
	 */
	private void reinitTabScales(){
		for (TabButton b: mTabButtons){
        	b.setScale(0);
        }
		//Show the current one
    	mTabButtons.get(mCurrentPage).setScale(1);	
	}
	
	
	/**
	 * When the user already has the tab, it is being removed and the restart goes to EXPLORE;
	 * signed-out users also lose that network's stored credentials and the API cache. Otherwise
	 * the tab is added and the restart opens it. The activity then finishes and restarts itself
	 * with START_WITH_TAB so the pager is rebuilt from the new tab list.
	 */
	public void toggleTab(TabButton.Type type){
		int startWithTab = type.ordinal(); 
		if (CurrentUser.hasTab(type)){
			startWithTab = TabButton.Type.EXPLORE.ordinal();
			if (!CurrentUser.isLoggedIn()){
				//No need to reset the social network SharedPreferences
				//If we still are logged in with the account. Else we'd have to reauthorize
				if (type == TabButton.Type.FACEBOOK){
					CredentialsManager.clearSharedPreferences(SocialNetwork.FACEBOOK);
				}
				else if (type == TabButton.Type.TWITTER){
					CredentialsManager.clearSharedPreferences(SocialNetwork.TWITTER);
				}
				ApiCache.getInstance().clear();
			}
		}
		CurrentUser.toggleTab(type);
		initTabButtons();
		
		//To refresh the tabs correctly
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		startActivity(getIntent().putExtra(START_WITH_TAB, startWithTab));
	}
	
	
	/**
	 * Smooth-scrolls to the tab; a tab that is not shown leaves the pager where it is.
	 */
	public void goToPage(TabButton.Type tabType){
		mPager.setCurrentItem(findTabPosition(tabType), true);
	}
	
	
	/**
	 * This activity listens for both the buttons and cancellation of the rating dialog.
	 */
	public void askForMarketRating(){
	    TrackHelper.trackEvent("Conversion", "Market Rating View", null);
	    
	    AlertDialog.Builder ratingDialogBuilder = new AlertDialog.Builder(this);
        ratingDialogBuilder.setIcon(R.drawable.rating_icon)
            .setTitle(R.string.main_ask_rating_dialog_title)
            .setMessage(R.string.main_ask_rating_dialog_message)
            .setPositiveButton(R.string.main_ask_rating_btn_txt_ok, this)
            .setNegativeButton(R.string.main_ask_rating_btn_txt_no_thanks, this)
            .setOnCancelListener(this);
        ratingDialogBuilder.show();
	}



    /**
     * The positive button opens the market details page. Either button then cancels the dialog,
     * which fires onCancel, so the rating request is recorded whatever the user picks.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    	
    	if (which == DialogInterface.BUTTON_POSITIVE){
    	    TrackHelper.trackEvent("Conversion", "Market Rating Click", null);

    	    startActivity(IntentUtils.buildViewLightboxMarketDetailsIntent(this));
    	}
    	dialog.cancel();
    }


	/**
	 * Also reached when the dialog is dismissed with the back key.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
	    CurrentUser.setMarketRatingAskedFor();
    }


    /**
     * Tab position shrinks as its right neighbour grows; for example, position 1 at offset 0.25
     * gives tab 1 scale 0.75 and tab 2 scale 0.25. The last tab has no neighbour to scale.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
    	mTabButtons.get(position).setScale(1 - positionOffset);
    	if ((position + 1) < mTabButtons.size()){
    		mTabButtons.get(position + 1).setScale(positionOffset);
    	}
    }


    /**
     * Keeps mCurrentPage in step with the pager; opening LIGHTBOX also cancels the push
     * notification.
     */
    @Override
    public void onPageSelected(int position) {  
    	mCurrentPage = position;		    
    	
        if (mTabButtons.get(mCurrentPage).getType() == TabButton.Type.LIGHTBOX){
	    	//Remove the push notification
        	NotificationHelper.cancelNotification(this);
	    }
    	
    	//Track page view
    	TrackHelper.trackPage(mTabButtons.get(mCurrentPage));
    }


    @Override
    public void onPageScrollStateChanged(int state) {
        // Snaps the scales back to whole values, since offsets during a swipe leave partial scales
        // behind.
        if (state == ViewPager.SCROLL_STATE_IDLE){
        	reinitTabScales();
        }
    }






	/**
	 * Finds the clicked button by identity and moves the pager there; onPageSelected then updates
	 * the state.
	 */
	@Override
	public void onClick(View v) {
		int position = 0;
		for (TabButton b : mTabButtons){
			if (v == b){
				mPager.setCurrentItem(position);
				break;
			}
			position++;
		}
	}


   







	/**
	 * Camera Button pressed. Launch the camera activity
	 */
	public void onClickTakePhoto(View v){
		startActivity(new Intent(this, TakePhotoActivity.class));
	}
	
 
    
    public void onClickLogin(View v){
	    startActivity(IntentUtils.buildLoginIntent(this));
    }
    
    public void onClickSignup(View v){
	    startActivity(IntentUtils.buildSignupIntent(this));
    }



    public void onClickJoShmo(View v){
		// Prefixes the http scheme to the address held in a string resource.
		Intent intent = IntentUtils.buildWebIntent(getApplicationContext(), "http://"+getString(R.string.my_photos_not_logged_in_joshmo));
    	startActivity(intent);
    }
    

	/**
	 * Start the import photo activity
	 */
	public void onClickImport(View v){
		// Request code 1; onActivityResult here acts only on the Facebook auth code and passes
		// everything else to the superclass.
		startActivityForResult(IntentUtils.buildPickPhotoIntent(), 1);

	}
	
	 public void onClickViewProfile(View v){
	    	Intent intent = new Intent(this, WallPhotosActivity.class);
	    	// Opens the wall of the signed-in user by id, while deep links pass a username
	    	// instead.
	    	intent.putExtra("userId", CurrentUser.getUserId());
	    	startActivity(intent);
	    }


	/**
	 * Only the first message is used, and one with a null type is ignored. TOAST shows a long
	 * toast; the dialog types show a managed dialog whose id is the type's ordinal, matched in
	 * onCreateDialog. DO_NOTHING is stored but shows nothing, and an empty result changes nothing.
	 */
	@Override
	public void onSuccess(Operation<Motd> operation, List<Motd> result) {
		if (result.size()>0 && result.get(0).getType()!=null){
			mCurrentMotd = result.get(0);
			if (result.get(0).getType() != Motd.Type.DO_NOTHING){
				if (mCurrentMotd.getType() == Motd.Type.TOAST){
					Toast.makeText(this, mCurrentMotd.getText(), Toast.LENGTH_LONG).show();
				}
				else{
					showDialog(mCurrentMotd.getType().ordinal());	
				}
			}
		}
	}

	@Override
	public void onFailure(Operation<Motd> operation, Exception e) {
		//Fail Silently
	}

	
    /**
     * The three dialog types are built from mCurrentMotd. The platform keeps a managed dialog per
     * id after its first creation, so this runs only the first time that id is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {    
       	if (id == Motd.Type.DIALOG_EXIT.ordinal()
       			|| id == Motd.Type.DIALOG_OK.ordinal()
       			|| id == Motd.Type.DIALOG_OKCANCEL.ordinal()){
       		return createDialogfromMotd(mCurrentMotd);
       	}
       	else{
       		return super.onCreateDialog(id);
       	}           

    }
    
    /**
     * DIALOG_EXIT cannot be cancelled, and its OK opens the message link and finishes the
     * activity. DIALOG_OK cannot be cancelled and OK just dismisses it. DIALOG_OKCANCEL can be
     * cancelled, and its OK opens the link without finishing.
     */
    private Dialog createDialogfromMotd(final Motd motd){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(motd.getText());
    	if (motd.getType() == Motd.Type.DIALOG_EXIT){
    		builder.setCancelable(false);
    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				Intent motdIntent = IntentUtils.buildMotdIntent(MainActivity.this, motd.getHref());
    				startActivity(motdIntent);
    				finish();
    			}
    		});
    	}
    	else if (motd.getType() == Motd.Type.DIALOG_OK){
    		builder.setCancelable(false);
    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.dismiss();
    			}
    		});
    	}
    	else if (motd.getType() == Motd.Type.DIALOG_OKCANCEL){
    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    			
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
    		});
    		
    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			
    			public void onClick(DialogInterface dialog, int id) {
    				Intent motdIntent = IntentUtils.buildMotdIntent(MainActivity.this, motd.getHref());
    				startActivity(motdIntent);
    			}
    		});
    	}
    	return builder.create();
    }

    
    
    
    public void launchFindFriendsActivity(){
        Intent intent = new Intent(this, FacebookFriendsUserListActivity.class);
        startActivity(intent);
    }
    
    
    public void askFindFriendsPermissions(){
        mFacebook.authorize(this, FacebookConnectHelper.FB_PERMISSIONS_FIND_FRIENDS, new FacebookFindFriendsListener(this));
    }
    
    public void askFeedPermissions(){
        mFacebook.authorize(this, FacebookConnectHelper.FB_PERMISSIONS_ALL, new FacebookFeedListener(this));
    }
    
    

    
    /**
     * Base listener whose callbacks do nothing; the weak reference lets a finished activity be
     * collected while authorization is still pending.
     */
    private static class FacebookListener implements Facebook.DialogListener{
        protected WeakReference<MainActivity> mParentActivity;
        
        public FacebookListener(MainActivity activity){
            mParentActivity = new WeakReference<MainActivity>(activity);
        }
        
        @Override
        public void onComplete(Bundle values) {
        }

        @Override
        public void onFacebookError(FacebookError e) {
            
        }

        @Override
        public void onError(DialogError e) {
           
        }

        @Override
        public void onCancel() {
            
        }
    }

    private static class FacebookFindFriendsListener extends FacebookListener{
    
        private FacebookFindFriendsListener(MainActivity activity){
            super(activity);
        }
        
        @Override
        public void onComplete(Bundle values) {
            // The activity may already be gone when authorization completes, in which case nothing
            // is stored.
            MainActivity activity = mParentActivity.get();
            if (activity != null){
                DebugLog.d(TAG, "Facebook Connect successful, launching find friends");
                // Stores the token as basic permissions, then opens the friends list.
                CredentialsManager.setFacebookBasicPermissions(new FacebookCredential(activity.mFacebook.getAccessToken()));
                activity.launchFindFriendsActivity();
            }
        }

    }

    private static class FacebookFeedListener extends FacebookListener{

        private FacebookFeedListener(MainActivity activity){
            super(activity);
        }
        
        @Override
        public void onComplete(Bundle values) {
            MainActivity activity = mParentActivity.get();
            if (activity != null){
                DebugLog.d(TAG, "Facebook Connect successful, launching feed");
                // Stores the token as the full Facebook credential; no screen is opened.
                CredentialsManager.setFacebook(new FacebookCredential(activity.mFacebook.getAccessToken()));
            }
        }
    }
    
 
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Request code of the Facebook authorization
        if (requestCode == FacebookConnectHelper.DEFAULT_AUTH_ACTIVITY_CODE) {
            mFacebook.authorizeCallback(requestCode, resultCode, data);
        }
    }

    @Override
    public String getName() {
        return TAG;
    }
    
    
    /**
     * Page count equals the tab list size, and each page's fragment is built from the type of the
     * button at that position.
     */
    public static class MainFragmentPagerAdapter extends FragmentPagerAdapter{
        private List<TabButton> mTabButtons;
        
        public MainFragmentPagerAdapter(FragmentManager fm, List<TabButton> tabButtons){
            super(fm);
            mTabButtons = tabButtons;
        }

        @Override
        public int getCount() {
            return mTabButtons.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mTabButtons.get(position).getType().buildFragment();
        }
        
        
        
        
        
    }
   
}
