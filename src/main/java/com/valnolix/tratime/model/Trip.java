/*
 * Pairs an origin and destination station as one favorite journey.
 */
package com.valnolix.tratime.model;

public class Trip {
	public Station from, to;
	
	public Trip(Station from, Station to) {
		this.from = from;
		this.to = to;
	}
}
