/*
 * Serializable container of device and app details plus a list of per-run session records. The
 * client caches it to a file, sets the device fields again at each initialize and appends one
 * session per run. The whole object is converted to XML and posted to the tracking server.
 */
package com.evsatix.usagetrackingclient;

import java.io.Serializable;
import java.util.List;

/**
 * Holds relevant data associated with usage tracking.
 */
public class UsageTrackingData implements Serializable
{
	/**
	 * Each of these device fields is set from a helper lookup in initialize; Sku comes from the
	 * caller.
	 */
	String ConnectionType;
	String BundleVersion;
	String Language;
	String Model;
	String Region;
	String Sku;
	
	String SystemName;
	String SystemVersion;
	String Udid;
	
	/**
	 * Null on a new object until the first session is added; after a successful post it is emptied
	 * but not set to null.
	 */
	List<SessionData> SessionsData;

	public String getBundleVersion() {
		return BundleVersion;
	}
	public void setBundleVersion(String bundleVersion) {
		BundleVersion = bundleVersion;
	}
	public String getConnectionType() {
		return ConnectionType;
	}
	public void setConnectionType(String connectionType) {
		ConnectionType = connectionType;
	}
	public String getLanguage() {
		return Language;
	}
	public void setLanguage(String language) {
		Language = language;
	}
	public String getModel() {
		return Model;
	}
	public void setModel(String model) {
		Model = model;
	}
	public String getRegion() {
		return Region;
	}
	public void setRegion(String region) {
		Region = region;
	}
	public String getSku() {
		return Sku;
	}
	public void setSku(String sku) {
		Sku = sku;
	}
	public String getSystemName() {
		return SystemName;
	}
	public void setSystemName(String systemName) {
		SystemName = systemName;
	}
	public String getSystemVersion() {
		return SystemVersion;
	}
	public void setSystemVersion(String systemVersion) {
		SystemVersion = systemVersion;
	}
	public String getUdid() {
		return Udid;
	}
	public void setUdid(String udid) {
		Udid = udid;
	}
	public List<SessionData> getSessionsData() {
		return SessionsData;
	}
	public void setSessionsData(List<SessionData> listSessionData) {
		SessionsData = listSessionData;
	}
}
