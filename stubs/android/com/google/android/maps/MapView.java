/*
 * Stand-in for Google Maps v1 (com.google.android.maps.MapView), which no repository serves; only
 * what the app calls. A plain view that holds the map's controller, overlays and zoom-control
 * setting; it draws no map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	private final MapController mController = new MapController();
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	boolean zoomControlsShown = true;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void displayZoomControls(boolean takeFocus) {
		zoomControlsShown = takeFocus;
	}

	public MapController getController() {
		return mController;
	}

	/**
	 * The live list: overlays added to it are the map's.
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}
}
