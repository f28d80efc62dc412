package com.brivono.interlogix.advisorsync.Helper;

/**
 * Told of every scroll change of a ScrollViewExt.
 */
public interface ScrollViewListener {

	void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy);
}
