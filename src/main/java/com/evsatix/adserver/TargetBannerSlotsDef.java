/*
 * Wraps a list of TargetBannerSlotDef entries and hands out the stored list itself, not a copy.
 */
package com.evsatix.adserver;

import java.util.ArrayList;
import java.util.Iterator;

class TargetBannerSlotsDef {
	
	public TargetBannerSlotsDef(ArrayList<TargetBannerSlotDef> slots) {
		super();
		this.slots = slots;
	}

	private ArrayList<TargetBannerSlotDef> slots;

	/**
	 * @return the slots
	 */
	public ArrayList<TargetBannerSlotDef> getTargetBannerSlots() {
		return slots;
	}
	
	/**
	 * Returns null, not an empty iterator, when no list is set, so callers must check before
	 * iterating.
	 */
	public Iterator<TargetBannerSlotDef> getIterator() {
		
		if (slots != null) {
			return slots.iterator();
		}
		
		return null;
	}

	/**
	 * @param slots the slots to set
	 */
	public void setTargetBannerSlots(ArrayList<TargetBannerSlotDef> slots) {
		this.slots = slots;
	}	
	
	
}
