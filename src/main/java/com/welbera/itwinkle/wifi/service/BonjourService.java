/*
 * Bound service that hands clients in the same process its own instance through LocalBind;
 * initialize() then fetches the network service discovery manager on its first call and keeps it.
 */
package com.welbera.itwinkle.wifi.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.os.Binder;
import android.os.IBinder;

public class BonjourService extends Service {

	private NsdManager mNsdManager;

	private LocalBind iBind = new LocalBind();

	@Override
	public IBinder onBind(Intent intent) {
		return iBind;
	}

	public void initialize() {
		if (mNsdManager == null) {
			mNsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);
		}
	}

	public class LocalBind extends Binder {
		public BonjourService getService() {
			return BonjourService.this;
		}
	}

}
