/*
 * Shows one photo's comments under a header with its thumbnail, owner and caption, and lets the
 * logged-in user add a comment. The photo is loaded from app.photoDB by the row index in the
 * launch Uri, and its comments fill a ListView through CommentAdapter. A comment can be submitted
 * with the button or the Enter key. It is appended to the photo, the photo is saved, a Change is
 * recorded in app.changeDB, the PhotoSync upload service is started and the screen closes. Tapping
 * the header also closes the screen; tapping a comment opens its source link.
 */
package com.velvevex.android.photos.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvevex.android.photos.LightboxPhotos;
import com.velvevex.android.photos.R;
import com.velvevex.android.photos.beta.model.Change;
import com.velvevex.android.photos.beta.model.Comment;
import com.velvevex.android.photos.beta.model.Photo;
import com.velvevex.android.photos.beta.model.User;
import com.velvevex.android.photos.services.PhotoSync;
import com.velvevex.android.photos.widgets.WebImageView;

import java.util.ArrayList;

public class Comments extends Activity {

	private LightboxPhotos app;
	private Photo photo;
	private int photoRowIndex;
    /**
     * Starts empty and is replaced by the photo's comments in onCreate; the click listener reads
     * this field, so it stays empty if loading fails.
     */
    private ArrayList<Comment> comments = new ArrayList<Comment>();
	private ListView commentListView;
	private EditText newComment;
    private Button mCommentButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.comments);
        
        app = (LightboxPhotos)getApplication();
        
        Intent intent = getIntent();
        // The launch Uri must carry a numeric photo_row_index query parameter; if it is missing or
        // not a number, parseInt throws NumberFormatException.
        photoRowIndex = Integer.parseInt(intent.getData().getQueryParameter("photo_row_index"));
        photo = app.photoDB.getPhoto(photoRowIndex);

        commentListView = (ListView) findViewById(R.id.comment_list_view);
        
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup header = (ViewGroup)inflater.inflate(R.layout.comment_header, commentListView, false);
        
        // add header
        commentListView.addHeaderView(header, null, true);
        
        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {                  
            	// The header sits at position 0, so comment rows are shifted by one: position 3
            	// maps to comments.get(2).
            	if(position == 0) {
            		// cancel instead
            		finish();
            	} else {
                    Comment comment = comments.get(position-1);
                    // A comment with an empty source link does nothing when tapped.
                    if(comment != null && comment.sourceUrl.length() > 0) {
            			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(comment.sourceUrl));
            			startActivity(intent); 
                    }
            	}
            }
        });
        
    	WebImageView photoThumb = (WebImageView) findViewById(R.id.photo_thumb);
    	// An empty thumbnail URL hides the view with GONE, so it takes no space in the header.
    	if(photo.thmUrl.length() > 0) {
    		photoThumb.setImageUrl(photo.thmUrl);
    	} else {
    		photoThumb.setVisibility(View.GONE);
    	}
        
        TextView sourceUser = (TextView) findViewById(R.id.source_user);
        sourceUser.setText(photo.sourceUsername);    
           
        TextView photoCaption = (TextView) findViewById(R.id.photo_caption);
        photoCaption.setText(photo.title);
        
        // setup new comment edit view
        mCommentButton = (Button) findViewById(R.id.btn_submit);
        // The button stays disabled until the TextWatcher below sees text, so the button cannot
        // submit an empty comment.
        mCommentButton.setEnabled(false);
        newComment = (EditText) findViewById(R.id.new_comment);
		newComment.setOnKeyListener(new View.OnKeyListener() {
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	boolean handled = false;
	        	// Only the key-down of Enter is acted on, so one press submits once; returning
	        	// true also keeps Enter from reaching the text field.
	        	if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
	        		// like the submit button, ignore an empty comment
	        		if(newComment.getText().length() > 0) {
	        			submitComment();
	        		}
	        		handled = true;
	        	}
	        	return handled;
			}
		});
		
		newComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void afterTextChanged(Editable s) {				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length() > 0) {
					mCommentButton.setEnabled(true);
				} else {
					mCommentButton.setEnabled(false);
				}
			}
		});
		
        mCommentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	submitComment();
            }
        });
		
		// If loading the comments fails, the error is only printed and the screen stays open with
		// the header fields already filled.
		try {
	        comments = photo.getComments();
	    	CommentAdapter commentAdapter = new CommentAdapter(this, R.layout.comment_row, comments);
	    	commentListView.setAdapter(commentAdapter);			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Every close, including after a submit or a header tap, plays the zoom animation pair.
	 */
	@Override
	public void finish() {
		super.finish();
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}
	
	/**
	 * Builds a Comment with id "new" and an empty source link, stores it on the photo and in
	 * photoDB, then queues a Change in changeDB and starts the upload. Any exception, such as no
	 * logged-in user, is only printed, and the activity finishes either way.
	 */
	private void submitComment() {
		try {
			// make new comment
			User user = app.getLoggedInUser();
			String commentText = newComment.getText().toString();
			Comment comment = new Comment("new", commentText, user.username, user.photoUrl, "");
			// add to photo
			photo.addComment(comment);
			app.photoDB.updatePhoto(photoRowIndex, photo);
			// add change
			Change change = Change.addComment(user.username, photo.id, photo.rowIndex, commentText);
			app.changeDB.insertChange(change);
			uploadChanges();
		} catch(Exception e) {
			e.printStackTrace();
		}
		finish();		
	}
	
	private void uploadChanges() {
		// start a new service to communicate with APIs
		Intent intent = new Intent(getApplicationContext(), PhotoSync.class);
		intent.putExtra(PhotoSync.EXTRA_MODE, PhotoSync.MODE_UPLOAD);
		startService(intent);
	}
	
	/**
	 * Binds each Comment to a comment_row view and recycles the rows the ListView passes back.
	 */
	private class CommentAdapter extends ArrayAdapter<Comment> {

		private ArrayList<Comment> comments;
		private LayoutInflater mInflater;

		public CommentAdapter(Context context, int textViewResourceId, ArrayList<Comment> _comments) {
			super(context, textViewResourceId, _comments);
			comments = _comments;
			mInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// 1. get reference to view
			View v = convertView;
			WebImageView sourcePhoto;

			// A recycled row still holds the last comment's data, so its image view is reset
			// before it is refilled.
			if (v == null) {
				// create a new view of my layout
				v = mInflater.inflate(R.layout.comment_row, null);
				sourcePhoto = (WebImageView) v.findViewById(R.id.source_photo);
			} else {
				// reuse a given view
				sourcePhoto = (WebImageView) v.findViewById(R.id.source_photo);
				sourcePhoto.reset();
			}

			try {
				// fill view
				Comment comment = comments.get(position);
				if (comment != null) {
					TextView sourceUser = (TextView) v.findViewById(R.id.source_user);
					TextView commentText = (TextView) v.findViewById(R.id.comment_text);

					// When there is no avatar URL, INVISIBLE keeps the image's space in the row,
					// unlike GONE.
					if (comment.sourcePhotoUrl.length() > 0) {
						sourcePhoto.setImageUrl(comment.sourcePhotoUrl);
						sourcePhoto.setVisibility(View.VISIBLE);
					} else {
						sourcePhoto.reset();
						sourcePhoto.setVisibility(View.INVISIBLE);
					}

					sourceUser.setText(comment.sourceUserName);
					commentText.setText(comment.comment);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			return v;
		}

	}
}
