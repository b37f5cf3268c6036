/*
 * Base response hook; parseResponse ignores input until a subclass overrides it.
 */
package com.evsatix.adserver;

public class CallbackHandler {
	public CallbackHandler() {}
	public void parseResponse(String XmlDoc){}
}
