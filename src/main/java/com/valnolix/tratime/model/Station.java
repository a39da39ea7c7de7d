/*
 * Holds a station's display name and its codes, and builds the full station list from string-array
 * resources. loadStations reads four groups of parallel arrays (names, codes, parent codes, new
 * codes) and appends the groups in the order N, C, S, E, so list positions follow that order. The
 * three-argument constructor is what FavoriteStorage uses to rebuild stations from saved
 * favorites, which carry no parent code.
 */
package com.valnolix.tratime.model;

import android.content.Context;

import com.valnolix.tratime.R;

import java.util.ArrayList;

public class Station {
	/**
	 * parentCode is set only by loadStations; stations built with the three-argument constructor
	 * leave it null.
	 */
	public String name, code, parentCode, newCode;
	
	/**
	 * Used by loadStations, which fills every field directly, so newCode from resources is never
	 * padded.
	 */
	public Station() {}
	
	public Station(String name, String code, String newCode) {
		this.name = name;
		this.code = code;
		this.newCode = newCode;
		// Pads a short newCode with a single leading zero, so "123" becomes "0123"; a
		// two-character code becomes only three characters, and a null newCode throws here.
		if (newCode.length() < 4) {
			this.newCode = "0" + newCode;
		}
	}
	
	// Strips the 【 】 brackets from the name
	public String getCleanName() {
		return name.replace("【", "").replace("】", "");
	}
	
	public static ArrayList<Station> loadStations(Context context) {
		ArrayList<Station> STATIONS = new ArrayList<Station>();
		String[] stationsN = context.getResources().getStringArray(R.array.stationsN);
		String[] codesN = context.getResources().getStringArray(R.array.codesN);
		String[] PcodesN = context.getResources().getStringArray(R.array.PcodesN);
		String[] newCodesN = context.getResources().getStringArray(R.array.newCodesN); 
		String[] stationsC = context.getResources().getStringArray(R.array.stationsC);
		String[] codesC = context.getResources().getStringArray(R.array.codesC);
		String[] PcodesC = context.getResources().getStringArray(R.array.PcodesC);
		String[] newCodesC = context.getResources().getStringArray(R.array.newCodesC);
		String[] stationsS = context.getResources().getStringArray(R.array.stationsS);
		String[] codesS = context.getResources().getStringArray(R.array.codesS);
		String[] PcodesS = context.getResources().getStringArray(R.array.PcodesS);
		String[] newCodesS = context.getResources().getStringArray(R.array.newCodesS);
		String[] stationsE = context.getResources().getStringArray(R.array.stationsE);
		String[] codesE = context.getResources().getStringArray(R.array.codesE);
		String[] PcodesE = context.getResources().getStringArray(R.array.PcodesE);
		String[] newCodesE = context.getResources().getStringArray(R.array.newCodesE);
		// build station objects from strings		
		for (int i = 0; i < stationsN.length; i++) {
			Station s = new Station();
			s.name = stationsN[i];
			// codesN, PcodesN and newCodesN are read at the names array's index, so each must be
			// at least as long as stationsN or this throws ArrayIndexOutOfBoundsException; the
			// same holds for the other three groups.
			s.code = codesN[i];
			s.parentCode = PcodesN[i];
			s.newCode = newCodesN[i];
			STATIONS.add(s);
		}
		for (int i = 0; i < stationsC.length; i++) {
			Station s = new Station();
			s.name = stationsC[i];
			s.code = codesC[i];
			s.parentCode = PcodesC[i];
			s.newCode = newCodesC[i];
			STATIONS.add(s);
		}
		for (int i = 0; i < stationsS.length; i++) {
			Station s = new Station();
			s.name = stationsS[i];
			s.code = codesS[i];
			s.parentCode = PcodesS[i];
			s.newCode = newCodesS[i];
			STATIONS.add(s);
		}
		for (int i = 0; i < stationsE.length; i++) {
			Station s = new Station();
			s.name = stationsE[i];
			s.code = codesE[i];
			s.parentCode = PcodesE[i];
			s.newCode = newCodesE[i];
			STATIONS.add(s);
		}
		
		// Nothing is cached, so each call rereads all sixteen arrays and returns a new list.
		return STATIONS;
	}
}
