package com.evsatix.adserver;

/**
 * Pairs a banner slot id with its weight in the quota table.
 */
class TargetBannerSlotDef {

	// bannerSlotId of the BannerSlot defined for the ADArea where the banner will get the ads from the Server
	private int bannerSlotId;
	// weight for the quota table
	private int weight;

	public TargetBannerSlotDef(int bannerSlotId, int weight) {
		this.bannerSlotId = bannerSlotId;
		this.weight = weight;
	}
	
	/**
	 * @return the bannerSlotId
	 */
	public int getBannerSlotId() {
		return bannerSlotId;
	}

	/**
	 * @param bannerSlotId the bannerSlotId to set
	 */
	public void setBannerSlotId(int bannerSlotId) {
		this.bannerSlotId = bannerSlotId;
	}

	/**
	 * @return the weight
	 */
	public int getWeight() {
		return weight;
	}

	/**
	 * @param weight the weight to set
	 */
	public void setWeight(int weight) {
		this.weight = weight;
	}
	
	
}
