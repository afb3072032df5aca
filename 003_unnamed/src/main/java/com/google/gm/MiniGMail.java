/*
 * Creates, registers and starts the application host on the first startApp; a later startApp shows
 * the host's screen manager again.
 */
package com.google.gm;

import javax.microedition.midlet.MIDlet;

import unnamed.AppHost;

/** The MIDlet: it makes the application host and starts it. */
public final class MiniGMail extends MIDlet {
	private AppHost host;

	protected void startApp() {
		if (host == null) {
			host = new AppHost(this);
			AppHost.setInstance(host);
			host.start();
		} else if (host.screenManager != null) {
			host.getDisplay().setCurrent(host.screenManager);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		if (host != null) {
			// Runs before notifyDestroyed, while the MIDlet still exists.
			host.startUp();
		}
		notifyDestroyed();
	}
}
