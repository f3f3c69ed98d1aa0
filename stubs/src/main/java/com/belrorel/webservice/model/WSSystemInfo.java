package com.belrorel.webservice.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the document server's web service bean of the system's information: the features
 * the licence enables and the server's date, as yyyy-MM-dd HH:mm:ss.
 */
public class WSSystemInfo {

	private List<String> features = new ArrayList<>();

	private String date;

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
