/*
 * A LinearLayout of toolbar items. Each added item becomes a TextView whose id is the item's id,
 * with the toolbar as its click listener. A click passes that id to a listener held only through a
 * weak reference, so the toolbar does not keep the listener alive, and clicks are dropped when no
 * listener is set or it has been collected. toggle switches the bar between VISIBLE and GONE.
 */
package com.velvevex.android.photos.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvevex.android.photos.utils.ResUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ToolBar extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "ToolBar";
    
    private List<ToolBarItem> mToolBarItems;
    private WeakReference<OnToolBarItemClickListener> mWeakListener;
    
    
    public interface OnToolBarItemClickListener {
        public void onToolBarItemClick(int id);
    }
    
    public ToolBar(Context context) {
        super(context);
        init();
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }    
    
    private void init() {
        mToolBarItems = new ArrayList<ToolBarItem>();
    }
    
    public boolean toggle() {
        // Returns true when the bar ends up visible; an INVISIBLE bar counts as hidden, so
        // toggling it makes it VISIBLE.
        boolean shown = true;
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            shown = false;
        } else {
            setVisibility(View.VISIBLE);
        }
        return shown;
    }
    
    public void addItem(ToolBarItem.Predefined predifinedItem) {
        addItem(predifinedItem.getItem());
    }
    
    public void addItem(ToolBarItem toolBarItem) {
        mToolBarItems.add(toolBarItem);
        View view = buildItemView(toolBarItem);
        addView(view);
    }
    
    public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        mWeakListener = new WeakReference<OnToolBarItemClickListener>(listener);
    }
    
    private View buildItemView(ToolBarItem toolBarItem) {
        TextView textView = new TextView(getContext());
        textView.setId(toolBarItem.getId());
        textView.setOnClickListener(this);
        // A resource id of 0 means the item has no text; the same rule applies to icons below.
        if (toolBarItem.getTextResId() != 0) {
            textView.setText(toolBarItem.getTextResId());
        }
        if (toolBarItem.getIconResId() != 0) {
            Drawable icon = getResources().getDrawable(toolBarItem.getIconResId());
            // Compound drawables need bounds set before they are drawn; here the icon is a 35dp
            // square placed above the text.
            icon.setBounds(0, 0, ResUtils.dpToPx(35), ResUtils.dpToPx(35));
            textView.setCompoundDrawables(null, icon, null, null);
            textView.setBackgroundColor(Color.BLUE);
            // Only items with an icon get this fixed 100 by 60 dp size and a blue background.
            textView.setHeight(ResUtils.dpToPx(60));
            textView.setWidth(ResUtils.dpToPx(100));
        }
        return textView;
    }

    @Override
    public void onClick(View view) {
        if (mWeakListener != null) {
            OnToolBarItemClickListener listener = mWeakListener.get();
            if (listener != null) {
                // The view id equals the item id set in buildItemView, so the listener can tell
                // items apart by id.
                listener.onToolBarItemClick(view.getId());
            }
        }
    }
    
}
