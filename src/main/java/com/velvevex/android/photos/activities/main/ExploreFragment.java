/*
 * Shows the explore screen as one ListView built from four fixed sections: a popular-photos
 * collage, featured categories, find-friends actions and tab toggles. ExploreAdapter flattens the
 * sections into rows, one title row per section followed by its items. The fragment routes row
 * clicks by item type or id to other activities or to MainActivity. Featured categories arrive
 * asynchronously through RetrieveFeaturedUsersOperation, and the result is copied into
 * mCategoryList, the same list object the FEATURED section displays. onResume adds or removes the
 * find-friends section by login state, then reloads categories and the collage; the refresh menu
 * item clears ApiCache before doing the same.
 */
package com.velvevex.android.photos.activities.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvevex.android.photos.R;
import com.velvevex.android.photos.cache.ApiCache;
import com.velvevex.android.photos.login.CurrentUser;
import com.velvevex.android.photos.model.Category;
import com.velvevex.android.photos.model.Photo;
import com.velvevex.android.photos.model.credentials.SocialNetwork;
import com.velvevex.android.photos.operations.Operation;
import com.velvevex.android.photos.operations.OperationListener;
import com.velvevex.android.photos.operations.lightbox.FeaturedPhotosOperation;
import com.velvevex.android.photos.operations.lightbox.RetrieveFeaturedUsersOperation;
import com.velvevex.android.photos.utils.IntentUtils;
import com.velvevex.android.photos.utils.debug.DebugLog;
import com.velvevex.android.photos.views.BusySpinner;
import com.velvevex.android.photos.views.TabButton;
import com.velvevex.android.photos.views.collageview.PopularPhotosCollageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives both the featured-categories operation result and list row clicks.
 */
public class ExploreFragment extends Fragment
implements OperationListener<Category>, AdapterView.OnItemClickListener {
	private static final String TAG = "ExploreFragment";
	
	/**
	 * Request code for the Twitter connect flow, matched again in onActivityResult.
	 */
	private static final int REQUEST_CONNECT_WEB = 1;
	// The ids of the explorables are built by prefixing the
	// fully qualified class name to the id
	private static final String PREFIX_ID = "com.velvevex.android.photos.activities.main.ExploreFragment.";
	/**
	 * Ids of the fixed explorable rows; onItemClick compares them with equals to choose the
	 * action.
	 */
	private static final String FACEBOOK_EXPLORABLE_ID = PREFIX_ID + "FACEBOOK_EXPLORABLE_ID";
	private static final String TWITTER_EXPLORABLE_ID = PREFIX_ID + "TWITTER_EXPLORABLE_ID";
	private static final String SUGGESTED_EXPLORABLE_ID = PREFIX_ID +  "SUGGESTED_EXPLORABLE_ID";
	private static final String SEARCH_EXPLORABLE_ID = PREFIX_ID + "SEARCH_EXPLORABLE_ID";
	private static final String FOLLOWERS_EXPLORABLE_ID = PREFIX_ID + "FOLLOWERS_EXPLORABLE_ID";
	private static final String FOLLOWING_EXPLORABLE_ID = PREFIX_ID + "FOLLOWING_EXPLORABLE_ID";
	
	/**
	 * Joined with a TabButton.Type's toString() to form each toggle row's id, so each tab type
	 * gets its own id.
	 */
	private static final String TOGGLE_TAB_EXPLORABLE_ID_SUFFIX = PREFIX_ID + "TOGGLE_TAB_EXPLORABLE_ID_";
	
	/**
	 * Id of the single placeholder item in the POPULAR section; onItemClick never matches it
	 * because that row is disabled.
	 */
	private static final String POPULAR_EXPLORABLE_ID = PREFIX_ID + "POPULAR_EXPLORABLE_ID";
	
	private BusySpinner mProgressBar;
	/**
	 * Shared by reference with the FEATURED section's explorables, so clearing and refilling it
	 * changes what the adapter shows; the list object itself must stay the same instance.
	 */
	private List<Category> mCategoryList = new ArrayList<Category>();
	private ExploreAdapter mExploreAdapter;
	private ListView mCategoryListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.explore_layout, container, false);
		mCategoryListView = (ListView)v.findViewById(R.id.listViewCategories);
		// initSections reuses the Section objects held by Section.Type and clears their item lists
		// before refilling, so recreating the view does not duplicate rows.
		mExploreAdapter = new ExploreAdapter(getActivity(), mCategoryList);
		mCategoryListView.setAdapter(mExploreAdapter);
		mCategoryListView.setOnItemClickListener(this);
		
		mProgressBar = (BusySpinner)v.findViewById(R.id.progressBarExplore);
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (CurrentUser.isLoggedIn()) {
			// The contains check keeps repeated resumes from inserting the section twice. Index
			// ordinal() is 2, which puts it after POPULAR and FEATURED and relies on those two
			// always sitting at indexes 0 and 1.
			if (!mExploreAdapter.getSections().contains(Section.Type.FIND_FRIENDS.getSection())) {
				mExploreAdapter.getSections().add(Section.Type.FIND_FRIENDS.ordinal(),
						Section.Type.FIND_FRIENDS.getSection());
				mExploreAdapter.notifyDataSetChanged();
			}
		} else {
			// Removing an absent section leaves the list unchanged, so this is harmless when the
			// section is already gone.
			mExploreAdapter.getSections().remove(Section.Type.FIND_FRIENDS.getSection());
			mExploreAdapter.notifyDataSetChanged();
		}
		
		// Categories and the collage are reloaded on every resume, not only the first.
		loadCategories();
		reloadPopularPhotos();
	}
	
	private void refresh() {
		// The spinner is hidden again by onSuccess or onFailure of the category load.
		mProgressBar.setVisibility(View.VISIBLE);
		ApiCache.getInstance().clear();
		loadCategories();
		reloadPopularPhotos();
	}

	private void loadCategories() {
		RetrieveFeaturedUsersOperation.create().executeAsync(this);
	}

	private void reloadPopularPhotos() {
		// Row 0 is the POPULAR title and row 1 its collage, but getChildAt counts only the rows
		// currently laid out. When the list is scrolled, child 1 is another view and the
		// instanceof check skips the reload.
		if (mCategoryListView != null && mCategoryListView.getChildCount() > 1) {
			View v = mCategoryListView.getChildAt(1);
			if (v instanceof PopularPhotosCollageView) {
				PopularPhotosCollageView popularPhotosView = (PopularPhotosCollageView)v;
				popularPhotosView.clear();
				popularPhotosView.load();
			}
		}
	}
	
	@Override
	public void onSuccess(Operation<Category> operation, List<Category> categories) {
		mProgressBar.setVisibility(View.INVISIBLE);
		// The list is replaced in place rather than reassigned, because the FEATURED section holds
		// this same object.
		mCategoryList.clear();
		mCategoryList.addAll(categories);
		mExploreAdapter.notifyDataSetChanged();
	}

	@Override
	public void onFailure(Operation<Category> operation, Exception e) {
		mProgressBar.setVisibility(View.INVISIBLE);
		// On failure the previous categories stay in the list.
		DebugLog.d(TAG, e.toString());
	}
	
	private void handleOnItemClickFindFriends(SocialNetwork site) {
		// Facebook goes through MainActivity: straight to find-friends when basic permissions
		// exist, otherwise a permission request.
		if (site == SocialNetwork.FACEBOOK) {
			MainActivity parentActivity = (MainActivity)getActivity();
			
			if (CurrentUser.hasFacebookBasicPermissions()) {
				parentActivity.launchFindFriendsActivity();
			}
			else {
				parentActivity.askFindFriendsPermissions();
			}
		}
		else if (site == SocialNetwork.TWITTER) {
			// If the user is already connected to Twitter, show the friends
			// list; otherwise, let the user connect first.
			if (CurrentUser.isConnectedTo(SocialNetwork.TWITTER)) {
				Intent intent = new Intent(getActivity(),
					TwitterFriendsUserListActivity.class);

				getActivity().startActivity(intent);
			}
			else {
				Intent connectIntent = IntentUtils.buildConnectIntent(getActivity(),
					site);
				
				// The result returns to onActivityResult under REQUEST_CONNECT_WEB.
				startActivityForResult(connectIntent, REQUEST_CONNECT_WEB);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		DebugLog.d(TAG, "onActivityResult for requestCode %d with resultCode %d",
				requestCode, resultCode);
		
		if (requestCode == REQUEST_CONNECT_WEB) {
			if (resultCode == Activity.RESULT_OK) {
				// After a successful connect, the Twitter branch runs again, rechecks
				// isConnectedTo and opens the friends list when it now reports true.
				handleOnItemClickFindFriends(SocialNetwork.TWITTER);
			}
			else {
				// Any other result code, including a cancelled connect, shows a toast naming
				// Twitter.
				Toast.makeText(getActivity(),
					getString(R.string.connect_toast_message_not_connected_with,
					SocialNetwork.TWITTER.getName()),
					Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem refreshMenuItem = menu.findItem(R.id.refresh);
		// The operations from create() are used only to ask isRunning. Refresh stays disabled
		// while either the categories or the featured-photos load runs; if the item or either
		// operation is null, the item is left as it was.
		Operation<Category> categoryOperation = RetrieveFeaturedUsersOperation.create();
		Operation<Photo> photoOperation = FeaturedPhotosOperation.create(null);

		if (refreshMenuItem != null && categoryOperation != null && photoOperation != null) {
			refreshMenuItem.setEnabled(!photoOperation.isRunning() && !categoryOperation.isRunning());
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			refresh();
		}
		
		// Every item, refresh included, is still passed on to the superclass.
		return super.onOptionsItemSelected(item);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is mapped through getItem. Only LIST_ITEM rows reach here, because
		// isEnabled returns false for section titles and the collage.
		Object o = mExploreAdapter.getItem(position);
		if (o instanceof Category) {
			Category category = (Category)o;
			Intent intent = new Intent(getActivity(), FeaturedUserListActivity.class);
			// Passes the category id under a fully qualified extra key.
			intent.putExtra("com.velvevex.android.photos.activities.main.UserListActivity.categoryId", category.getId());
			getActivity().startActivity(intent);
		}
		else if (o instanceof Explorable) {
			// Handle the explorable item at the current position
			Explorable item = (Explorable)o;

			if (item.getId().equals(FACEBOOK_EXPLORABLE_ID)) {
				handleOnItemClickFindFriends(SocialNetwork.FACEBOOK);
			}
			else if (item.getId().equals(TWITTER_EXPLORABLE_ID)) {
				handleOnItemClickFindFriends(SocialNetwork.TWITTER);
			}
			else if (item.getId().equals(SUGGESTED_EXPLORABLE_ID)) {
				Intent suggestedUsersIntent = IntentUtils.buildSuggestedUsersIntent(getActivity());
							
				startActivity(suggestedUsersIntent);
			}
			else if (item.getId().equals(FOLLOWERS_EXPLORABLE_ID)) {
				Intent followersIntent = IntentUtils.buildFollowersIntent(getActivity(), CurrentUser.getUserId());
				startActivity(followersIntent);
			}
			else if (item.getId().equals(FOLLOWING_EXPLORABLE_ID)) {
				Intent followingIntent = IntentUtils.buildFollowingIntent(getActivity(), CurrentUser.getUserId());
				startActivity(followingIntent);
			}
			else if (item.getId().equals(SEARCH_EXPLORABLE_ID)) {
				Intent searchUsersIntent = IntentUtils.buildSearchUsersIntent(getActivity());
				startActivity(searchUsersIntent);
			}
			else if (item instanceof ToggleTabExplorableItem) {
				ToggleTabExplorableItem toggleTabItem = (ToggleTabExplorableItem)item;
				((MainActivity)getActivity()).toggleTab(toggleTabItem.getType());
				toggleTabItem.update(getActivity());
				mExploreAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * A list row with a fixed id, used to route clicks, and a changeable title shown as its text.
	 */
	public static interface Explorable {
		public String getId();
		public String getTitle();
		public void setTitle(String title);
	}
	
	/**
	 * Row with a fixed title and id, set at construction.
	 */
	private static class ExplorableItem implements Explorable {
		private String mTitle, mId;
		
		public ExplorableItem(String title, String id) {
			mTitle = title;
			mId = id;
		}
		
		public String getTitle() {
			return mTitle;
		}
		
		public void setTitle(String title) {
			mTitle = title;
		}
		
		public String getId() {
			return mId;
		}
	}
	
	/**
	 * Row that adds or removes a tab: the title uses the remove format when CurrentUser.hasTab is
	 * true and the add format otherwise.
	 */
	private static class ToggleTabExplorableItem extends ExplorableItem {
		private TabButton.Type mType;
		
		public ToggleTabExplorableItem(Context context, TabButton.Type type) {
			// The title starts as null and is filled in at once by update.
			super(null, TOGGLE_TAB_EXPLORABLE_ID_SUFFIX + type.toString());
			mType = type;
			update(context);
		}
		
		public TabButton.Type getType() {
			return mType;
		}
		
		public void update(Context context) {
			String tabTitle = context.getString(mType.getTextResId());
			String title;
			if (CurrentUser.hasTab(mType)) {
				title = context.getString(R.string.main_explore_remove_tab_format, tabTitle);
			}
			else {
				title = context.getString(R.string.main_explore_add_tab_format, tabTitle);
			}
			setTitle(title);
		}
	}
	
	/**
	 * A titled group of explorables plus its type; the adapter shows the title as one row followed
	 * by one row per explorable.
	 */
	private static class Section {
		/**
		 * Enumeration of the different Sections in an explore list.
		 */
		public static enum Type {
			POPULAR(R.string.main_explore_popular),
			FEATURED(R.string.main_explore_featured),
			FIND_FRIENDS(R.string.main_explore_find_friends),
			TABS(R.string.main_explore_tabs);
			
			Section mSection;
			
			Type(int titleResId) {
				// Each constant builds its Section once when the enum loads, so every
				// ExploreAdapter shares these four Section objects and their item lists.
				mSection = new Section(titleResId, this);
			}
			
			public Section getSection() {
				return mSection;
			}
		}
		
		private int mTitleResId;
		private List<Explorable> mExplorables = new ArrayList<Explorable>();
		private Type mType;
		
		public Section(int titleResId, Type type) {
			mTitleResId = titleResId;
			mType = type;
		}
		
		public int getTitleResId() {
			return mTitleResId;
		}
		
		public Type getType() {
			return mType;
		}
		
		public void setExplorables(List<Explorable> explorables) {
			mExplorables = explorables;
		}
		
		public List<Explorable> getExplorables() {
			return mExplorables;
		}
		
		/**
		 * True only for the POPULAR section object; false for items, null and the other sections.
		 */
		public static boolean isPopular(Object o) {
			return o instanceof Section && ((Section)o).getType() == Type.POPULAR;
		}
	}
	
	private static class ExploreAdapter extends BaseAdapter
	implements View.OnClickListener {
		/**
		 * The ordinals, 0 to 3, are the values of getItemViewType, and the constant count is
		 * getViewTypeCount.
		 */
		private static enum ViewType {
			POPULAR_SECTION_TITLE,
			NORMAL_SECTION_TITLE,
			POPULAR_PHOTOS,
			LIST_ITEM,
		}
		
		private List<Section> mSections = new ArrayList<Section>();
		private LayoutInflater mInflater;
		
		public ExploreAdapter(Context context, List<Category> categoryList) {
			mInflater = LayoutInflater.from(context);
			initSections(context, categoryList);
		}
		
		private void initSections(Context context, List<Category> categoryList) {
			Section section = Section.Type.POPULAR.getSection();
			section.getExplorables().clear();
			// Only this item's position matters: the row after the POPULAR title becomes the
			// POPULAR_PHOTOS collage, and this title is never displayed.
			section.getExplorables().add(new ExplorableItem("Popular item", POPULAR_EXPLORABLE_ID));
			mSections.add(section);
			
			section = Section.Type.FEATURED.getSection();
			// The categories list is shared, not copied, so onSuccess fills this section in place.
			section.setExplorables((List)categoryList);
			mSections.add(section);
			
			section = Section.Type.FIND_FRIENDS.getSection();
			section.getExplorables().clear();
			section.getExplorables().add(new ExplorableItem(context.getString(R.string.find_friends_explorer,
				SocialNetwork.FACEBOOK.getName()), FACEBOOK_EXPLORABLE_ID));
			
			section.getExplorables().add(new ExplorableItem(context.getString(R.string.find_friends_explorer,
				SocialNetwork.TWITTER.getName()), TWITTER_EXPLORABLE_ID));
			
			section.getExplorables().add(new ExplorableItem(context.getString(R.string.find_friends_suggested),
				SUGGESTED_EXPLORABLE_ID));
			
			section.getExplorables().add(new ExplorableItem(context.getString(R.string.main_explore_search_users),
					SEARCH_EXPLORABLE_ID));
			
			section.getExplorables().add(new ExplorableItem(context.getString(R.string.main_explore_following),
					FOLLOWING_EXPLORABLE_ID));
			
			section.getExplorables().add(new ExplorableItem(context.getString(R.string.main_explore_followers),
					FOLLOWERS_EXPLORABLE_ID));
			
			mSections.add(section);
			
			section = Section.Type.TABS.getSection();
			section.getExplorables().clear();
			section.getExplorables().add(new ToggleTabExplorableItem(context, TabButton.Type.FACEBOOK));
			section.getExplorables().add(new ToggleTabExplorableItem(context, TabButton.Type.TWITTER));
			mSections.add(section);
		}
		
		public List<Section> getSections() {
			return mSections;
		}

		@Override
		public int getCount() {
			// Each section adds one title row plus its items. For example, 1 popular item, 3
			// categories, 6 find-friends items and 2 toggles give 4 + 12 = 16 rows.
			int totalCount = mSections.size();
			
			for (Section section : mSections) {
				totalCount += section.getExplorables().size();
			}
			
			return totalCount;
		}

		@Override
		public Object getItem(int position) {
			// Each section takes one row for its title, followed by its explorables
			int subPosition = position - 1;
			for (Section section : mSections) {
				if (subPosition == -1) {
					return section;
				}
				else if (subPosition < section.getExplorables().size()) {
					return section.getExplorables().get(subPosition);
				}
				else {
					// Skips this section's title row and all its items.
					subPosition -= (section.getExplorables().size() + 1);
				}
			}
			
			// Reached for any position at or beyond getCount().
			throw new IllegalStateException("Item not found for position " + position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Section titles and the collage row are disabled, so the list view treats them as not
			// clickable.
			return false;
		}
		
		@Override
		public boolean isEnabled(int position) {
			final int viewType = getItemViewType(position);
			return viewType == ViewType.LIST_ITEM.ordinal();
		}
		
		@Override
		public int getItemViewType(int position) {
			final Object item = getItem(position);
			int viewType;
			if (item instanceof Section) {
				viewType = Section.isPopular(item) ? ViewType.POPULAR_SECTION_TITLE.ordinal() : ViewType.NORMAL_SECTION_TITLE.ordinal();
			}
			else if (item instanceof Explorable) {
				// position - 1 is always valid here, because row 0 is always a section title.
				Object previousItem = getItem(position -1);
				viewType = Section.isPopular(previousItem) ? ViewType.POPULAR_PHOTOS.ordinal() : ViewType.LIST_ITEM.ordinal();

			}
			else {
				throw new IllegalStateException("ViewType not found");
			}
			
			return viewType;
		}
		
		@Override
		public int getViewTypeCount() {
			return ViewType.values().length;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Object o= getItem(position);
			
			if (o instanceof Section) {
				if (Section.isPopular(o)) {
					if (v == null) {
						v = mInflater.inflate(R.layout.explore_section_title_popular_list_item, null);
						// The click listener is attached only when the view is inflated; a
						// recycled view of this view type already has it.
						v.setOnClickListener(this);
					}
				}
				else {
					if (v == null) {
						v = mInflater.inflate(R.layout.explore_section_title_list_item, null);
					}
				}
				
				// Set the title of the section header.
				TextView textViewTitle = (TextView)v.findViewById(R.id.textViewTitle);
				// The title is set on both new and recycled views.
				textViewTitle.setText(((Section)o).getTitleResId());
			}

			if (o instanceof Explorable) {
				Explorable item = (Explorable)getItem(position);
				
				if (getItemViewType(position) == ViewType.LIST_ITEM.ordinal()) {
					if (v == null) {
						v = mInflater.inflate(R.layout.explore_category_list_item, null);
					}

					TextView textViewCategory = (TextView)v.findViewById(R.id.textViewCategory);
					textViewCategory.setText(item.getTitle());
				}
				else if (getItemViewType(position) == ViewType.POPULAR_PHOTOS.ordinal()) {
					if (v == null) {
						// The collage is created in code with no data bound here; its loading is
						// driven by reloadPopularPhotos.
						v = new PopularPhotosCollageView(parent.getContext());
					}
				}
			}
			return v;
		}     
		
		public void onClick(View v) {
			// Clicking the popular title opens WallPhotosActivity with the isPopular flag set.
			Intent intent = new Intent(v.getContext(), WallPhotosActivity.class);
			intent.putExtra("isPopular", true);
			v.getContext().startActivity(intent);
		}
	}
}
