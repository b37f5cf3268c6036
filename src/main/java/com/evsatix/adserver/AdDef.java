/*
 * Holds one ad's definition as a mutable bean, along with per-instance impression and click state.
 * AdController reads type to choose a renderer, AdMSController reads content and destinationUrl,
 * and the AdMob classes read publisherId and colors from properties.
 */
package com.evsatix.adserver;

public class AdDef {
	private int actionType;
	private String clickThroughUrl;
	private String content;
	private String destinationUrl;
	private int effectiveFrequency;
	/**
	 * Starts at zero and only grows by one per incImpressions call; no setter can reset it.
	 */
	private int impressions = 0;
	private Boolean clicked = false;
	private String impressionTrackingUrl;
	private int weight = 0;
	/**
	 * Key/value settings parsed from a "key:value|key:value" string; the AdMob classes look up
	 * publisherId here.
	 */
	private AdPropertiesDef properties;
	private TargetBannerSlotsDef targetBannerSlots;
	/**
	 * Compared against BannerView's MS id range by AdController.handleAd to choose the web view or
	 * AdMob path.
	 */
	private int type;
	
	public int getActionType()
		{ return actionType; }
	public void setActionType(int actionType)
		{ this.actionType = actionType; }
	public String getClickThroughUrl()
		{ return clickThroughUrl; }
	public void setClickThroughUrl(String clickThroughUrl)
		{ this.clickThroughUrl = clickThroughUrl; }
	public String getContent()
		{ return content; }
	public void setContent(String content)
		{ this.content = content; }
	public String getDestinationUrl()
		{ return destinationUrl; }
	public void setDestinationUrl(String destinationUrl)
		{ this.destinationUrl = destinationUrl; }
	public int getEffectiveFrequency()
		{ return effectiveFrequency; }
	public void setEffectiveFrequency(int effectiveFrequency)
		{ this.effectiveFrequency = effectiveFrequency; }
	public void incImpressions()
		{ impressions +=1; }
	public int getImpressions()
		{ return impressions; }
	/**
	 * Returns true whatever value is passed, so the result carries no information.
	 */
	public Boolean setClicked(Boolean clicked)
		{ this.clicked = clicked; return true;}
	public Boolean getClicked()
		{ return clicked; }
	public String getImpressionTrackingUrl()
		{ return impressionTrackingUrl; }
	public void setImpressionTrackingUrl(String impressionTrackingUrl)
		{ this.impressionTrackingUrl = impressionTrackingUrl; }
	public int getWeight()
		{ return weight; }
	public void setWeight(int weight)
		{ this.weight = weight; }
	public AdPropertiesDef getProperties()
		{ return properties; }
	public void setProperties(AdPropertiesDef properties)
		{ this.properties = properties; }
	public TargetBannerSlotsDef getTargetBannerSlots()
		{ return targetBannerSlots; }
	public void setTargetBannerSlots(TargetBannerSlotsDef targetBannerSlots)
		{ this.targetBannerSlots = targetBannerSlots; }
	public int getType()
		{ return type;}
	public void setType(int type)
		{this.type = type;}

}
