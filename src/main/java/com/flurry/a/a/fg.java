/*
 * Holds a list of all capability names with lists of allowed and blocked capability numbers; the
 * constructor throws IllegalArgumentException if any of the three is null, and toString prints
 * each on its own line.
 */
package com.flurry.a.a;

import java.util.List;

public final class fg {
	public List<String> c;
	public List<Integer> a;
	public List<Integer> b;
	
	public fg(List<String> allCapabilities, List<Integer> allowedCapabilities, List<Integer> blockedCapabilities) {
		this.c = allCapabilities;
		this.a = allowedCapabilities;
		this.b = blockedCapabilities;
		
		if ((this.a == null) ||
			(this.b == null) ||
			(this.c == null)) {
			throw new IllegalArgumentException("Must provide valid allowed and blocked lists.");
		}
	}
	
	@Override
	public final String toString() {
		return "All capabilities: " + c + ",\n" +
			"Allowed capabilities: " + a + ",\n" +
			"Blocked capabilities: " + b + ",\n";
	}
}
