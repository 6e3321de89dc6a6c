/*
 * Shows a list of photos full screen in a flipper view, with top and bottom panels that describe
 * the photo on screen and offer share, slideshow, like, comment, retweet, sync and delete actions.
 * onCreate takes the photo list from the application according to the integer "PhotoSource" extra,
 * hands it to the flipper as PhotoSource items and fills the panels for the start index. After
 * that, the flipper's position callback rebuilds the panels on the main thread and keeps mPosition
 * in step. Panels are shown or hidden from the view's measured size and toggled by single taps.
 * Most actions queue a Change and then start the PhotoSync upload service.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.velvevex.android.glphotoflipper.PhotoFlipperController;
import com.velvevex.android.glphotoflipper.PhotoFlipperView;
import com.velvevex.android.photos.migration.PhotoSource;
import com.velvevex.android.glphotoflipper.TextureManager;
import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Change;
import com.velvevex.android.photos.beta.model.Comment;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.Place;
import com.velvevex.android.photos.migration.FileUtil;
import com.velvevex.android.photos.services.PhotoSync;
import com.velvevex.android.photos.widgets.WebImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Most view fields are assigned only in onCreate's success branch, and the lifecycle callbacks and
 * panel code below rely on that branch having run.
 */
public class PhotoFlipper extends Activity {
    private static final String TAG = "PhotoFlipper";
    private static final String EMPTY_STRING = "";
    /**
     * onCreate reads this key as the index to open at, defaulting to 0. onPause writes the current
     * index back under the same literal key.
     */
    public static final String EXTRA_START_POSITION = "StartPosition";
    /**
     * Options menu item ids, numbered one after another from Menu.FIRST so that each id is
     * distinct.
     */
    private static final int MENU_SHARE = Menu.FIRST;
    private static final int MENU_DELETE = MENU_SHARE + 1;
    private static final int MENU_EDIT = MENU_SHARE + 2;
    private static final int MENU_SLIDESHOW = MENU_SHARE + 3;
    private static final String JPEG_MIME = "image/jpeg";
    private static final String TWITTER = "Twitter";
    private static final String FACEBOOK = "Facebook";
    /**
     * setPanelMode compares this with the flipper view's height in pixels. A height of 700 or more
     * counts as large and keeps the panels shown in landscape too.
     */
    private static final int LARGE_SCREEN_MIN_HEIGHT = 700;

    /**
     * This is the list the application hands over; the activity does not copy it. Every index used
     * here, including mPosition, points into it, and a delete removes the entry from it.
     */
    private ArrayList<Photo> mPhotos;
    private PhotoFlipperView mPhotoFlipperView = null;
    /**
     * The index of the photo on screen. The flipper's position callback updates it; the menu
     * actions, delete, onConfigurationChanged and onResume read it.
     */
    private int mPosition;
    /**
     * The Handler is created while the activity is constructed, so its runnables run on the main
     * thread. The flipper callback, the layout listener and the delete thread all hand their view
     * work to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds the same photos typed as PhotoSource for the flipper and is filled once in onCreate.
     * The loop there assigns each Photo to a PhotoSource variable, so Photo must be a PhotoSource.
     */
    private ArrayList<PhotoSource> mPhotoSources = new ArrayList<PhotoSource>();
    private LightboxPhotos mApplication;
    private int mSource;
    /**
     * Set true in onCreate and onConfigurationChanged when a fresh layout is expected, and set
     * back to false by the layout runnable once the flipper has been re-measured and shown.
     */
    private boolean mRelayoutPhoto;
    /**
     * The progress dialog shown while a delete runs. It is created at the end of onCreate, so
     * deletePhoto expects onCreate to have completed.
     */
    private ProgressDialog mDialog = null;
    /**
     * Kept in a field rather than a local because the place click listener reads it when clicked,
     * so the click opens the place of the photo whose panels were built last.
     */
    private Place mPlace;

    /**
     * Forces the first setPanelMode call to apply visibility even when the measured mode matches
     * the default field values.
     */
    private boolean mIsPanelsFirstInit;
    /**
     * The orientation and size class from the last measurement that setPanelMode acted on. They
     * are compared on each call to detect a change.
     */
    private boolean mIsPortraitMode;
    private boolean mIsLargeScreen;
    /**
     * Mirrors which child the two panel switchers show: true means child 0, the panels. A single
     * tap flips it.
     */
    private boolean mPanelsVisible;

    private ViewSwitcher mTopPanelSwitcher;

    private WebImageView mSourceImage;
    private TextView mSourceUserText;
    private TextView mSourceText;
    private TextView mPlaceText;
    private Button mLikeButton;
    private Button mFollowButton;
    private Button mRetweetButton;
    private Button mNotSyncedButton;
    private ViewSwitcher mBottomPanelSwitcher;
    private ViewFlipper mCommentsFlipper;
    private TextView mPhotoCaptionText;
    private Button mCommentButton;

    /**
     * The flipper may report a new position from a thread other than the main one, so the work is
     * posted. Panels are rebuilt for the new index before mPosition is updated. In portrait,
     * panels hidden by a tap come back on every page change.
     */
    private PhotoFlipperController.OnNewPositionListener mNewPositionListener =
            new PhotoFlipperController.OnNewPositionListener() {
        @Override
        public void onNewPosition(final int newPosition) {
            mHandler.post(new Runnable () {
                @Override
                public void run() {
                    setupPanels(newPosition);
                    mPosition = newPosition;
                    if (mIsPortraitMode && !mPanelsVisible) {
                        setPanelsVisible(true);
                    }
                    setEditMenuItem();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_flipper_layout);
        Intent intent = getIntent();
        // A missing extra gives -1 and closes the activity. Values 0, 1, 2 and 4 load a list
        // through the application's callbacks; 5 reads lastViewedPlacePhotos directly. Any other
        // value leaves mPhotos unset.
        mSource = intent.getIntExtra("PhotoSource", -1);
        if (mSource == -1) { finish(); }
        else {
            mApplication = (LightboxPhotos) getApplication();
            if (mSource == 0) {
                // Each callback only stores the list. The size check after this chain expects
                // mPhotos to be set by the time the getter returns.
                mApplication.getPopularPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
                    @Override
                    public void onPhotosReadyCallback(ArrayList<Photo> photos) {
                        mPhotos = photos;
                    }
                });
            } else if (mSource == 1) {
                mApplication.getFriendPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
                    @Override
                    public void onPhotosReadyCallback(ArrayList<Photo> photos) {
                        mPhotos = photos;
                    }
                });
            } else if (mSource == 2) {
                mApplication.getUserPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
                    @Override
                    public void onPhotosReadyCallback(ArrayList<Photo> photos) {
                        mPhotos = photos;
                    }
                });
            } else if (mSource == 4) {
                mApplication.getNewsPhotos(new LightboxPhotos.OnPhotosReadyCallback() {
                    @Override
                    public void onPhotosReadyCallback(ArrayList<Photo> photos) {
                        mPhotos = photos;
                    }
                });
            } else if (mSource == 5) {
            	mPhotos = ((LightboxPhotos)getApplication()).lastViewedPlacePhotos;
            }
            
            // A start index at or beyond the end of the list closes the activity. For example,
            // index 5 with 5 photos finishes, while index 4 opens the last photo.
            mPosition = intent.getIntExtra(EXTRA_START_POSITION, 0);
            if (mPosition >= mPhotos.size()) { finish(); }
            else {
                // Copies the Photo references into the PhotoSource list that the flipper view is
                // built from.
                for (PhotoSource photoSourceProvider : mPhotos) {
                    mPhotoSources.add(photoSourceProvider);
                }

                // On a new activity instance this field is still null, so the view, the first-init
                // flags and the layout listener are set up together here.
                if (mPhotoFlipperView == null) {
                    mPhotoFlipperView = new PhotoFlipperView(this.getApplicationContext(), mPhotoSources, mPosition);
                    mIsPanelsFirstInit = true;
                    mRelayoutPhoto = true;
                    ViewTreeObserver viewTreeObserver = mPhotoFlipperView.getViewTreeObserver();
                    // The listener is never removed, so it fires after every layout pass,
                    // including those after a configuration change. Posting defers the work until
                    // the pass ends and sizes are final. setPanelMode then reads the measured
                    // size, the flipper re-measures itself, and the view that
                    // onConfigurationChanged hid is shown again.
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mHandler.post(new Runnable () {
                                @Override
                                public void run() {
                                    setPanelMode();
                                    mPhotoFlipperView.reinitDimensions();
                                    mPhotoFlipperView.setVisible(true);
                                    mRelayoutPhoto = false;
                                }
                            });
                        }
                    });
                }
                // Page changes drive the panel rebuild through mNewPositionListener. Single taps
                // go to this activity's onSingleTapConfirmed, which toggles the panels.
                mPhotoFlipperView.setOnNewPositionListener(mNewPositionListener);
                mPhotoFlipperView.setOnSingleTapListener(new PhotoFlipperView.OnSingleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        return PhotoFlipper.this.onSingleTapConfirmed(e);
                    }
                });

                FrameLayout frameLayout = (FrameLayout) this.findViewById(R.id.photo_area);
                // A FrameLayout draws children in order, so adding at index 0 puts the flipper
                // beneath the panel overlays already in photo_area.
                frameLayout.addView(mPhotoFlipperView, 0);

                mTopPanelSwitcher = (ViewSwitcher) findViewById(R.id.switcher_top_panel);

                mSourceImage = (WebImageView) findViewById(R.id.img_source);
                mSourceUserText = (TextView) findViewById(R.id.txt_user);
                mSourceText = (TextView) findViewById(R.id.txt_source);
                mPlaceText = (TextView) findViewById(R.id.txt_place);
                mLikeButton = (Button) findViewById(R.id.btn_like);
                mNotSyncedButton = (Button) findViewById(R.id.btn_not_synced);
                mFollowButton = (Button) findViewById(R.id.btn_follow);

                mBottomPanelSwitcher = (ViewSwitcher) findViewById(R.id.switcher_bottom_panel);
                mCommentsFlipper = (ViewFlipper) findViewById(R.id.flipper_comments);
                // Comment pages slide upward as the flipper moves from one page to the next.
                mCommentsFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_in));
                mCommentsFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
                mPhotoCaptionText = (TextView) findViewById(R.id.text_photo_caption);
                mCommentButton = (Button) findViewById(R.id.btn_comment);
                mRetweetButton = (Button) findViewById(R.id.btn_retweet);

                // Fills panel content for the start photo now; whether the panels show is decided
                // later, once the first layout gives setPanelMode a measured size.
                setupPanels(mPosition);

                mDialog = new ProgressDialog(this);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Hides the flipper until the next global layout, where the posted runnable re-measures it
        // and makes it visible again. setPosition re-seeks it to the current photo.
        mRelayoutPhoto = true;
        mPhotoFlipperView.setVisible(false);
        mPhotoFlipperView.setPosition(mPosition);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses the flipper view and drops every texture held by TextureManager.
        mPhotoFlipperView.onPause();
        TextureManager.deleteAll();
        Intent intent = getIntent();
        // Writes the current index into the activity's own intent under the start-position key
        // that onCreate reads.
        intent.putExtra("StartPosition", mPosition);
        // If a delete is still running, its completion runnable still sets the result and
        // finishes once the delete is done.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPhotoFlipperView.onResume();
        // Re-seeks the flipper to mPosition once it has resumed, as onConfigurationChanged does
        // after a rotation.
        mPhotoFlipperView.setPosition(mPosition);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Each focus change re-measures. setPanelMode acts only on the first call or when
        // orientation or size class has changed, so a tap-chosen state survives unrelated focus
        // changes.
        setPanelMode();
    }

    /**
     * Portrait means the view is narrower than tall; large means it is at least
     * LARGE_SCREEN_MIN_HEIGHT tall. Panels show in portrait or on large screens. For example,
     * 480x800 shows them, 800x480 hides them, and 1280x752 shows them because 752 is at least 700.
     */
    private void setPanelMode() {
        boolean isPortraitMode = mPhotoFlipperView.getWidth() < mPhotoFlipperView.getHeight();
        boolean isLargeScreen = mPhotoFlipperView.getHeight() >= LARGE_SCREEN_MIN_HEIGHT;
        if (mIsPanelsFirstInit ||
                mIsPortraitMode != isPortraitMode ||
                mIsLargeScreen != isLargeScreen) {
            mIsPanelsFirstInit = false;
            mIsPortraitMode = isPortraitMode;
            mIsLargeScreen = isLargeScreen;
            setPanelsVisible(mIsPortraitMode || mIsLargeScreen);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem menuShare = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share_photo);
        menuShare.setIcon(R.drawable.ic_menu_share);
        menuShare.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(JPEG_MIME);

                // Shares the cached large-image file whose name FileUtil derives from lrgUrl. The
                // file URI goes out as a JPEG stream through a chooser.
                Photo photo = mPhotos.get(mPosition);
                File file = new File(FileUtil.generateFileName(photo.lrgUrl));
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);

                PhotoFlipper.this.startActivity(Intent.createChooser(intent,
                        PhotoFlipper.this.getString(R.string.share_chooser_title)));
                return true;
            }
        });
        MenuItem menuSlideShow = menu.add(Menu.NONE, MENU_SLIDESHOW, Menu.NONE, R.string.slideshow);
        menuSlideShow.setIcon(R.drawable.ic_menu_slideshow);
        menuSlideShow.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The slideshow gets the same source code and current index so that it can start
                // from this photo.
                Intent intent = new Intent(getApplicationContext(), SlideShowActivity.class);
                intent.putExtra("PhotoSource", mSource);
                intent.putExtra("PhotoIndex", mPosition);
                startActivity(intent);
                return true;
            }
        });
        // Only source 2 gets a delete item, the same source whose panels show the not-synced
        // button.
        if (mSource == 2) {
            MenuItem menuDelete = menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, R.string.menu_delete);
            menuDelete.setIcon(R.drawable.ic_menu_delete);
            menuDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    deletePhoto();
                    return true;
                }
            });
            setEditMenuItem();
        }
        return true;
    }

    private void setEditMenuItem() {
    }
    
    private void editPhoto() {
        Intent intent = new Intent(this, Filter.class);
        Photo photo = mPhotos.get(mPosition);
        intent.putExtra("original", photo.oriPath);
        intent.putExtra("rowIndex", photo.rowIndex);
        startActivity(intent);
    }
    
    /**
     * Asks for confirmation first. Confirming shows the progress dialog and does the database and
     * file work on a new thread, so the main thread is not blocked.
     */
    private void deletePhoto() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.alert_delete_title);
        dialog.setMessage(R.string.alert_delete_message);
        dialog.setPositiveButton(R.string.alert_delete_btn_txt_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Closes the confirmation dialog before the progress dialog replaces it on screen.
                d.cancel();
                mDialog.setMessage(getString(R.string.dialog_delete_message));
                mDialog.show();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads mPosition on the worker thread, then reloads the photo by rowIndex
                        // so that the delete uses the database's current id and paths.
                        Photo photo = mPhotos.get(mPosition);
                        photo = mApplication.photoDB.getPhoto(photo.rowIndex);

                        // If the photo is uploaded...
                        if (photo.id != null && photo.id.length() > 0) {
                            // A delete Change is queued only when the photo has a non-empty server
                            // id. A photo never uploaded is removed only on the device.
                            Change change = Change.deletePhoto(mApplication.getUsername(), photo.id, photo.rowIndex);
                            mApplication.changeDB.insertChange(change);
                        }
                        // Remove from database
                        mApplication.photoDB.deletePhoto(photo.rowIndex);

                        //
                        // Remove files
                        //

                        // Photo file
                        String filename = FileUtil.generateFileName(photo.lrgUrl);
                        // Each derived file is deleted only if it exists, so a photo never cached
                        // or never taken on this device skips that step.
                        if (FileUtil.fileExists(filename)) {
                            FileUtil.deleteFile(filename);
                        }

                        // Device host photo file
                        filename = FileUtil.generateDeviceOriginatingFileName(photo.lrgUrl);
                        if (FileUtil.fileExists(filename)) {
                            FileUtil.deleteFile(filename);
                        }

                        // Photo on disk
                        if (photo.oriPath.length() > 0 && FileUtil.fileExists(photo.oriPath)) {
                            // An empty oriPath means there is no original on the device, so the
                            // existence check is skipped.
                            FileUtil.deleteFile(photo.oriPath);
                        }

                        // Thumbnail file
                        final String path = FileUtil.generateFileName(photo.thmUrl);
                        // The thumbnail path is kept in a final local because the result runnable
                        // below reports it to the caller.
                        FileUtil.deleteFile(path);

                        // Removes the photo from the list shared with the application, which still
                        // runs on the worker thread.
                        mPhotos.remove(mPosition);

                        // Result code 7 and the "deleted" extra, which carries the thumbnail path,
                        // are set on the main thread. Then the progress dialog is dismissed and
                        // the activity finishes, even when onPause already dismissed it.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Intent data = new Intent();
                                data.putExtra("deleted", path);
                                setResult(7, data);
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                finish();
                            }
                        });
                    }
                });
                thread.start();
            }
        });
        dialog.setNegativeButton(R.string.alert_delete_btn_txt_negative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // Negative button clicked, do nothing
            }
        });
        dialog.show();
    }

    /**
     * Rebuilds every panel view for the photo at the given index. Listeners and dialogs are
     * replaced on each call, so every button acts on the photo last passed in.
     */
    private void setupPanels(int newPosition) {
        Photo photo = mPhotos.get(newPosition);
        final String link = photo.sourceUrl;
        // Captures this photo's sourceUrl. The avatar and site text open it in a viewer only when
        // it is non-empty.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (link != null && link.length() > 0) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                }
            }
        };
        String sourcePhotoUrl;
        String sourceUsername;
        String sourceSite;
        // For postType 1, the post's original source is shown, and the site reads as both sites
        // joined. For example, "X" and "Y" give "X / Y", which is never empty, so the site text
        // always shows for such posts.
        if (photo.postType == 1) {
            sourcePhotoUrl = photo.postSourcePhotoUrl;
            sourceUsername = photo.postSourceUsername;
            sourceSite = photo.postSourceSite + " / " + photo.sourceSite;
        } else {
            sourcePhotoUrl = photo.sourcePhotoUrl;
            sourceUsername = photo.sourceUsername;
            sourceSite = photo.sourceSite;
        }
        // No source avatar means the image is reset and removed from layout, and its click
        // listener is cleared, so an old link is not kept.
        if (sourcePhotoUrl.length() > 0) {
            mSourceImage.setImageUrl(sourcePhotoUrl);
            mSourceImage.setVisibility(View.VISIBLE);
            mSourceImage.setOnClickListener(clickListener);
        } else {
            mSourceImage.reset();
            mSourceImage.setVisibility(View.GONE);
            mSourceImage.setOnClickListener(null);
        }
        if (sourceUsername.length() > 0) {
            mSourceUserText.setText(sourceUsername);
            mSourceUserText.setVisibility(View.VISIBLE);
        } else {
            mSourceUserText.setVisibility(View.GONE);
        }
        if (sourceSite.length() > 0) {
            mSourceText.setText(sourceSite);
            mSourceText.setVisibility(View.VISIBLE);
            mSourceText.setOnClickListener(clickListener);
        } else {
            mSourceText.setVisibility(View.GONE);
            mSourceText.setOnClickListener(null);
        }
        // The place label shows as "@name" only when the photo has a place with a non-empty name.
        mPlace = photo.getPlace();
        if (mPlace!=null && mPlace.name.length() > 0) {
            mPlaceText.setText("@" + mPlace.name);
            mPlaceText.setVisibility(View.VISIBLE);
            mPlaceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PhotoFlipper.this, PlacePhotos.class);
                    intent.setData(mPlace.toUri());
                    startActivity(intent);
                }
            });
        } else {
            mPlaceText.setVisibility(View.GONE);
        }

        // The sync prompt exists only for source 2; every other source hides the button.
        if (mSource == 2) {
            setupNotSyncedButton(photo);
        } else {
            mNotSyncedButton.setVisibility(View.GONE);
        }
        // Sources 0, 2, 4 and 5 show only the caption, with every action button hidden. All other
        // sources fall to the last branch, where postType decides between retweet and
        // like/comment.
        if (mSource == 0 ||
                mSource == 2 ||
        		mSource == 4) {
            mLikeButton.setVisibility(View.GONE);
            mFollowButton.setVisibility(View.GONE);
            mCommentButton.setVisibility(View.GONE);
            mRetweetButton.setVisibility(View.GONE);
            setupPhotoCaption(photo);
        } else if (mSource == 5) {
            mLikeButton.setVisibility(View.GONE);
            mFollowButton.setVisibility(View.GONE);
            mCommentButton.setVisibility(View.GONE);
            mRetweetButton.setVisibility(View.GONE);
            setupPhotoCaption(photo);
        } else {
            if (photo.postType == 1) {
                mLikeButton.setVisibility(View.GONE);
                mFollowButton.setVisibility(View.GONE);
                mCommentButton.setVisibility(View.GONE);
                // Retweet is offered only when a user is logged in and that user's twitterId is
                // non-empty. The listener is still attached either way.
                if (mApplication.getLoggedInUser() != null &&
                        mApplication.getLoggedInUser().twitterId.length() > 0) {
                    mRetweetButton.setVisibility(View.VISIBLE);
                } else {
                    mRetweetButton.setVisibility(View.GONE);
                }
                // Posts show their text as a caption instead of the comments flipper.
                mCommentsFlipper.setVisibility(View.GONE);
                setupRetweetButton(photo);
                setupPhotoCaption(photo);
            } else {
                // Regular photos get like and comment. The comments flipper takes over the
                // caption, and setupCommentsFlipperData hides the caption text.
                mLikeButton.setVisibility(View.VISIBLE);
                mFollowButton.setVisibility(View.GONE);
                mCommentButton.setVisibility(View.VISIBLE);
                mRetweetButton.setVisibility(View.GONE);
                setupLikeButton(photo);
                setupCommentButton(photo);
                setupCommentsFlipperData(photo);
            }
        }
    }

    /**
     * Shown only for a photo that is neither uploaded nor downloaded. The prompt counts every such
     * photo in the list, so with 3 of them it asks to sync all 3 and then starts PhotoSync in
     * upload mode.
     */
    private void setupNotSyncedButton(Photo photo) {
        if (photo.isUploaded() || photo.isDownloaded()) {
            mNotSyncedButton.setVisibility(View.GONE);
        } else {
            mNotSyncedButton.setVisibility(View.VISIBLE);
            
            final AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoFlipper.this);

            Resources res = getResources();
            int numPhotosNotSynced = 0;
            for (Photo item : mPhotos) {
                if (!item.isUploaded() && !item.isDownloaded()) {
                    numPhotosNotSynced++;
                }
            }
            // getQuantityString chooses the plural form for the count, and the message is
            // formatted from the count and that word.
            String photoPlural = res.getQuantityString(R.plurals.plural_photo_has, numPhotosNotSynced);
            String message = String.format(res.getString(R.string.alert_start_sync_message), numPhotosNotSynced, photoPlural);
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.alert_start_sync_btn_txt_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Positive button clicked
                    Intent intent = new Intent(PhotoFlipper.this, PhotoSync.class);
                    intent.putExtra(PhotoSync.EXTRA_MODE, PhotoSync.MODE_UPLOAD);
                    startService(intent);
                }
            });
            dialog.setNegativeButton(R.string.alert_start_sync_btn_txt_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                }
            });
            mNotSyncedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });
        }
    }

    private void setupRetweetButton(final Photo photo) {
            // On confirmation, a retweet Change keyed by the post id and row index is queued, and
            // the upload service is started.
            final AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoFlipper.this);
            dialog.setTitle(R.string.alert_retweet_title);
            dialog.setMessage(R.string.alert_retweet_message);
            dialog.setPositiveButton(R.string.alert_retweet_btn_txt_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Positive button clicked
                    Change c = Change.retweet(mApplication.getUsername(), photo.postId, photo.rowIndex);
                    mApplication.changeDB.insertChange(c);
                    uploadChanges();
                }
            });
            dialog.setNegativeButton(R.string.alert_retweet_btn_txt_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Negative button clicked, do nothing
                }
            });

            mRetweetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });
    }

    private void setupLikeButton(final Photo photo) {
            // On confirmation, a like Change keyed by the photo's server id and row index is
            // queued, and the upload service is started.
            final AlertDialog.Builder dialog = new AlertDialog.Builder(PhotoFlipper.this);
            dialog.setTitle(R.string.alert_like_title);
            dialog.setMessage(R.string.alert_like_message);
            dialog.setPositiveButton(R.string.alert_like_btn_txt_positive, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Positive button clicked
                    Change c = Change.addLike(mApplication.getUsername(), photo.id, photo.rowIndex);
                    mApplication.changeDB.insertChange(c);
                    uploadChanges();
                }
            });
            dialog.setNegativeButton(R.string.alert_like_btn_txt_negative, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    // Negative button clicked, do nothing
                }
            });

            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });
    }

    private void setupCommentButton(final Photo photo) {
        // With no comments, the single-comment background is used with no label. With 4 comments,
        // the multi-comment background is used with the label "4".
        int numComments = photo.numComments();
        if (numComments==0) {
            mCommentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.comment_button));
            mCommentButton.setText(EMPTY_STRING);
        } else {
            mCommentButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.comments_button));
            mCommentButton.setText(String.valueOf(numComments));
        }
        mCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PhotoFlipper.this, Comments.class);
                // Passes the photo's row index as a query-only URI to the Comments activity, which
                // slides up from the bottom while this one holds.
                intent.setData(Uri.parse("?photo_row_index=" + photo.rowIndex));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_bottom_to_top, R.anim.hold);
            }
        });
    }

    /**
     * Posts use postText and photos use title. An empty caption is made INVISIBLE, which keeps its
     * space. A caption over 140 characters is cut to 140 plus "...", so 150 characters become 143.
     */
    private void setupPhotoCaption(Photo photo) {
        String caption;
        if (photo.postType == 1) {
            caption = photo.postText;
        } else {
            caption = photo.title;
        }
        if (caption.equals("")) {
            mPhotoCaptionText.setVisibility(View.INVISIBLE);
        } else {
            if (caption.length() > 140) {
                caption = caption.substring(0, 140) + "...";
            }
            mPhotoCaptionText.setText(caption);
            mPhotoCaptionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the comment pages: a centered title page first if the title is non-empty, then one
     * page per comment with text. Auto-flipping starts only with two or more pages. For example, a
     * title and 2 comments make 3 flipping pages, while a title alone stays static.
     */
    private void setupCommentsFlipperData(Photo photo) {
        LayoutInflater inflater = LayoutInflater.from(getBaseContext());
        ArrayList<Comment> comments = photo.getComments();

        mCommentsFlipper.stopFlipping();
        mCommentsFlipper.removeAllViews();
        // The caption text and the flipper are hidden first, so a photo with no title and no
        // usable comments leaves both hidden.
        mPhotoCaptionText.setVisibility(View.GONE);
        mCommentsFlipper.setVisibility(View.GONE);
        // Add Photo Caption
        if (photo.title.length() > 0) {
            TextView textView = (TextView) inflater.inflate(R.layout.photo_flipper_comment_item, null);
            textView.setText(photo.title);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
            layoutParams.gravity = Gravity.CENTER;
            textView.setLayoutParams(layoutParams);
            textView.setGravity(Gravity.CENTER);
            mCommentsFlipper.addView(textView, 0);
            mCommentsFlipper.setVisibility(View.VISIBLE);
        }
        // Add Photo Comments
        if (!comments.isEmpty()) {
            for (Comment comment : comments) {
                View v = inflater.inflate(R.layout.photo_gallery_comment, null);
                WebImageView sourcePhoto = (WebImageView) v.findViewById(R.id.source_photo);
                // Null comments and comments with no text get no page.
                if (comment!=null && comment.comment.length() > 0) {
                    TextView sourceUser = (TextView) v.findViewById(R.id.source_user);
                    TextView commentText = (TextView) v.findViewById(R.id.comment_text);
                    if (comment.sourcePhotoUrl.length() > 0) {
                        sourcePhoto.setImageUrl(comment.sourcePhotoUrl);
                        sourcePhoto.setVisibility(View.VISIBLE);
                    } else {
                        sourcePhoto.reset();
                        // INVISIBLE rather than GONE keeps the avatar's space, so comment text
                        // lines up whether or not there is a picture.
                        sourcePhoto.setVisibility(View.INVISIBLE);
                    }
                    sourceUser.setText(comment.sourceUserName);
                    if (comment.comment.length() > 140) {
                        // Comment text is cut to 140 characters with no ellipsis, unlike the
                        // caption.
                        commentText.setText(comment.comment.substring(0, 140));
                    } else {
                        commentText.setText(comment.comment);
                    }
                    mCommentsFlipper.addView(v);
                }
            }
            if (mCommentsFlipper.getChildCount() > 0) {
                mCommentsFlipper.setVisibility(View.VISIBLE);
            }
        }
        // Resets to the first page, which is the title page when the photo has a title.
        mCommentsFlipper.setDisplayedChild(0);

        if (mCommentsFlipper.getChildCount() > 1) {
            mCommentsFlipper.setDisplayedChild(0);
            // The first page appears without the push-up animation; later pages animate as the
            // flipper advances.
            mCommentsFlipper.setAnimateFirstView(false);
            mCommentsFlipper.startFlipping();
        } else if (mCommentsFlipper.getChildCount() == 1) {
            mCommentsFlipper.setDisplayedChild(0);
            mCommentsFlipper.setAnimateFirstView(false);
        }
    }

    /**
     * Starts PhotoSync in upload mode after the like and retweet actions have queued their Change.
     */
    private void uploadChanges() {
        Intent uploadIntent = new Intent(this, PhotoSync.class);
        uploadIntent.putExtra(PhotoSync.EXTRA_MODE, PhotoSync.MODE_UPLOAD);
        startService(uploadIntent);
    }

    /**
     * Child 0 of each switcher holds the panels and child 1 the hidden state. The displayed child
     * is set only when it differs, so a repeat call does not switch again.
     */
    private void setPanelsVisible(boolean visible) {
        int child = visible?0:1;
        if (mTopPanelSwitcher!=null && mTopPanelSwitcher.getDisplayedChild()!=child) {
            mTopPanelSwitcher.setDisplayedChild(child);
        }
        if (mBottomPanelSwitcher!=null && mBottomPanelSwitcher.getDisplayedChild()!=child) {
            mBottomPanelSwitcher.setDisplayedChild(child);
        }
        mPanelsVisible = visible;
    }

    /**
     * Toggles the panels on each confirmed single tap and returns true to mark the tap as handled.
     */
    public boolean onSingleTapConfirmed(MotionEvent e) {
        setPanelsVisible(!mPanelsVisible);
        return true;
    }
}
