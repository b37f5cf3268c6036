/*
 * Serializable record of a single app run, kept in the session list of the cached tracking data.
 * The client sets its start date when the run opens, and sets its run time, running total and run
 * number when the run is saved.
 */
package com.evsatix.usagetrackingclient;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds relevant data associated with a single session.
 **/
public class SessionData implements Serializable
{
	/**
	 * Receives the stored int running total plus this run's tracked time, widened to double.
	 */
	double AccumulatedRunTimeCount;
	int RunCount;
	Date RunDate;
	int RunTimeCount;
	int FeaturesPurchased;
	HashMap<String, String> UserCustomData;	
	
	public double getAccumulatedRunTimeCount() {
		return AccumulatedRunTimeCount;
	}
	public void setAccumulatedRunTimeCount(double accumulatedRunTimeCount) {
		AccumulatedRunTimeCount = accumulatedRunTimeCount;
	}
	public int getRunCount() {
		return RunCount;
	}
	public void setRunCount(int runCount) {
		RunCount = runCount;
	}
	public Date getRunDate() {
		return RunDate;
	}
	public void setRunDate(Date runDate) {
		RunDate = runDate;
	}
	public int getRunTimeCount() {
		return RunTimeCount;
	}
	public void setRunTimeCount(int runTimeCount) {
		RunTimeCount = runTimeCount;
	}
}
