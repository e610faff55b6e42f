package com.gallavia.platform.facebook;

import android.widget.ListView;

/**
 * Refreshes the albums list once the adapter's list has changed. The list's adapter must be an
 * FBAlbumsAdapter.
 */
class FBAlbumsFragment$1 implements Runnable {
	final FBAlbumsFragment fragment;
	final ListView albumsView;
	FBAlbumsFragment$1(FBAlbumsFragment fBAlbumsFragment, ListView listView) {
		super();
		this.fragment = fBAlbumsFragment;
		this.albumsView = listView;
	}
	@Override
	public void run() {
		FBAlbumsAdapter adapter = (FBAlbumsAdapter) albumsView.getAdapter();
		adapter.notifyDataSetChanged();
		albumsView.invalidate();
	}
}
