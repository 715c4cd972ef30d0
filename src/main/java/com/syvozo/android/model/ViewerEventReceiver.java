package com.syvozo.android.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvozo.android.event.EventType;
import com.syvozo.android.event.TBXEvent;

/**
 * Hands the reader's broadcast events (a page flip: its book and the range shown) on to the
 * model, which charges the page through ConsumptionManager.
 */
public class ViewerEventReceiver extends BroadcastReceiver {

	public static final String ACTION = "com.syvozo.android.viewer.EVENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		Model.API.handleEvent(new TBXEvent(EventType.getType(intent.getStringExtra("eventType")),
				Long.valueOf(intent.getStringExtra("contentUID")),
				intent.getDoubleExtra("startPoint", 0), intent.getDoubleExtra("endPoint", 0), null));
	}
}
