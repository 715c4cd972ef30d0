/*
 * Counts outstanding server requests and tells one listener when communication starts or stops.
 */
package com.syvozo.android.net;

public class ServerCommunicationObserver {
	private int serverCommunicationStatus = 0;
	private CommunicationListener communicationListener = null;

	public boolean isCommunicatingWithServer() {
		return serverCommunicationStatus > 0;
	}

	public void setCommunicationListener(
			CommunicationListener communicationListener) {
		this.communicationListener = communicationListener;
	}

	public interface CommunicationListener {
		void commStatusChanged(boolean status);
	}

	public synchronized void setCommunicatingWithServer(boolean status, String reqID) {
		if (status)
			serverCommunicationStatus++;
		else
			serverCommunicationStatus--;
		// Fires only when the new count is below 2. So 0→1 reports true, 1→2 is silent, 2→1
		// reports true and 1→0 reports false.
		if (serverCommunicationStatus < 2 && communicationListener != null)
			communicationListener.commStatusChanged(isCommunicatingWithServer());
	}
}
