/*
 * All three setters ignore their argument.
 */
package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v2's Tracker, which no registry serves: the members the app
 * calls, recording nothing and sending nothing.
 */
public class Tracker {
	public void setSampleRate(double rate) {
	}

	public void setCampaign(String campaign) {
	}

	public void setReferrer(String referrer) {
	}
}
