/*
 * A GroupChat for running without a browser: touchURL only prints the URL, and getJSSupport
 * returns a stub that logs calls instead of running JavaScript.
 */
package unnamed;

import base.GroupChat;
import base.JSCallSupport;

import telvotia.testStart$NullPointerException;

public final class StandaloneChat extends GroupChat {
	public StandaloneChat(final String ip, final int port) {
		super(ip, port);
	}

	public void touchURL(final String url, final String referer) {
		try {
			System.out.println("touchURL: " + url);
		} catch (testStart$NullPointerException e) {
		}
	}

	public JSCallSupport getJSSupport() {
		try {
			return new StandaloneJSSupport(this);
		} catch (testStart$NullPointerException e) {
		}
		return null;
	}
}
