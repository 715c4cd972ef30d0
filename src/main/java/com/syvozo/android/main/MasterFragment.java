/*
 * Base class for MainActivity's fragments. Attaching stores the host as MainActivity and
 * subscribes to application messages; onDestroy unsubscribes and reports fragmentInfo back to the
 * activity. Subclasses call super.onCreateView to record the inflater and container, then
 * setContentView, which inflates the layout and calls onShow(false); becoming visible again calls
 * onShow(true). The remaining hooks default to doing nothing.
 */
package com.syvozo.android.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.utils.DialogUtils;
import com.syvozo.api.Book;

public class MasterFragment extends Fragment implements TbxApplication.TbxCallback {
	private MainActivity mainActivity;
	private ViewGroup container, contentView;
	private LayoutInflater inflater;
	boolean recreateRequested = false;
	protected MainActivity.FragmentInfo fragmentInfo;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails if the host activity is not a MainActivity.
		mainActivity = (MainActivity) activity;
		TbxApplication.subscribe(this);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) onShow(true); 
	}
	
	@Override
	public void onDestroy() {
		// Unsubscribing here balances the subscribe in onAttach, so messages stop before the
		// activity is told.
		TbxApplication.unSubscribe(this);
		mainActivity.onFragmentDestroyed(fragmentInfo);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		this.container = container;
		// Returns no view of its own; it only records inflater and container for a later
		// setContentView call.
		return null;
	}
	
	@Override
    public void handleMessage(TbxMessage msg, Object msgData) {
		// do nothing
	}
	
	protected void setContentView(int layoutResId) {
		if ((inflater != null) && (container != null)) {
			// The layout is inflated without attaching it to container.
			contentView = (ViewGroup) inflater.inflate(layoutResId, container, false);
			onShow(false);
		} else {				
			throw new RuntimeException("setContentView() called without onCreateView() being called first");
		}
	}
	
	protected ViewGroup getContentView() {
		return contentView;
	}
	
	protected View findViewById(int id) {
		// Usable only after setContentView, since contentView is null until then.
		return contentView.findViewById(id);
	}
	
	protected void setActionBarTitle(String title) {
		mainActivity.setActionBarTitle(title);
	}
	
	protected void alertYesNo(String question, DialogInterface.OnClickListener eventIfYes) {
		DialogUtils.alertYesNo(getActivity(), question, eventIfYes);
	}
	
	public void setForUpdate(MainActivity.FragmentInfo fragmentInfo) {
		mainActivity.setForUpdate(fragmentInfo);
	}
	
	public void openViewer(Book book, MainActivity.OnAfterViewerListener afterViewerListener) {
		mainActivity.openViewer(book, afterViewerListener);
	}
	
	protected void onShow(boolean previouslyHidden) {
		// do nothing
	}
	
	protected boolean onSwitchTo(MainActivity.FragmentInfo fragmentInfo, MasterFragment previousFragment) {
		// do nothing
		return true;
	}
		
	protected void onActivityResultCalled(int requestCode, int resultCode, Intent arguments) {
		// do nothing
	}
}
