/*
 * Keeps favorite trips and stations in the default SharedPreferences as two delimited strings, one
 * under the trips key and one under the stations key. Fields are written as name, code, newCode,
 * twice for a trip (origin then destination). saveTrip and saveStation append one record,
 * saveTrips and saveStations rewrite the whole string from a list, and the load methods split it
 * back and rebuild Station objects with the three-argument constructor.
 */
package com.valnolix.tratime.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnolix.tratime.model.Station;
import com.valnolix.tratime.model.Trip;

import java.util.ArrayList;

// using _| and _, as data separator for favorites
public class FavoriteStorage {
	public static void saveTrip(Context context, Trip trip) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key yields an empty string, so the first save stores a string holding just
		// this record.
		String tripStringPrev = sp.getString("TRAFavoriteTrips", "");
		
		// Names are saved without the 【 】 brackets, so reloaded favorites never show them; origin
		// "A","1","0001" to "B","2","0002" gives "A_,1_,0001_,B_,2_,0002_|".
		String tripStringAddition = String.format(
				"%s_,%s_,%s_,%s_,%s_,%s_|",
				trip.from.getCleanName(),
				trip.from.code,
				trip.from.newCode,
				trip.to.getCleanName(),
				trip.to.code,
				trip.to.newCode);
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("TRAFavoriteTrips", tripStringPrev + tripStringAddition);
		// apply writes to disk asynchronously, but a load right afterwards in the same process
		// already sees the new value.
		editor.apply();
	}
	
	public static void saveStation(Context context, Station station) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String stationStringPrev = sp.getString("TRAFavoriteStations", "");
		
		String stationStringAddition = String.format(
				"%s_,%s_,%s_|",
				station.getCleanName(),
				station.code,
				station.newCode);
		
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("TRAFavoriteStations", stationStringPrev + stationStringAddition);
		editor.apply();
	}
	
	public static ArrayList<Trip> loadTrips(Context context) {
		ArrayList<Trip> trips = new ArrayList<Trip>();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String tripString = sp.getString("TRAFavoriteTrips", "");
		// split drops trailing empty strings, so the final terminator adds no empty record; an
		// empty stored string yields one empty token, which the length check skips.
		String[] tripTokens = tripString.split("_\\|");
		for (String t : tripTokens) {
			String[] elems = t.split("_,");
			// Records with fewer than six fields are dropped silently; extra fields are ignored.
			if (elems.length >= 6) {
				// The constructor re-pads each newCode shorter than four characters, and
				// parentCode stays null.
				Station from = new Station(elems[0], elems[1], elems[2]);
				Station to = new Station(elems[3], elems[4], elems[5]);
				trips.add(new Trip(from, to));
			}
		}
		
		return trips;
	}
	
	public static ArrayList<Station> loadStations(Context context) {
		ArrayList<Station> stations = new ArrayList<Station>();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String stationString = sp.getString("TRAFavoriteStations", "");
		String[] stationTokens = stationString.split("_\\|");
		for (String t : stationTokens) {
			String[] elems = t.split("_,");
			// Same rule as for trips: a record needs at least three fields or it is dropped.
			if (elems.length >= 3) {
				Station station = new Station(elems[0], elems[1], elems[2]);
				stations.add(station);
			}
		}
		
		return stations;
	}
	
	/**
	 * Replaces the stored trips with exactly the given list, in list order; an empty list clears
	 * them by storing an empty string.
	 */
	public static void saveTrips(Context context, ArrayList<Trip> trips) {
		StringBuilder sb = new StringBuilder();
		
		for (Trip trip: trips) {
			String tripStringAddition = String.format(
					"%s_,%s_,%s_,%s_,%s_,%s_|",
					trip.from.getCleanName(),
					trip.from.code,
					trip.from.newCode,
					trip.to.getCleanName(),
					trip.to.code,
					trip.to.newCode);
			
			sb.append(tripStringAddition);
		}
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("TRAFavoriteTrips", sb.toString());
		editor.apply();
	}
	
	/**
	 * Stations counterpart of saveTrips: overwrites the stations key with the given list.
	 */
	public static void saveStations(Context context, ArrayList<Station> stations) {
		StringBuilder sb = new StringBuilder();
		
		for (Station station: stations) {
			String stationStringAddition = String.format(
					"%s_,%s_,%s_|",
					station.getCleanName(),
					station.code,
					station.newCode);
			
			sb.append(stationStringAddition);
		}
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("TRAFavoriteStations", sb.toString());
		editor.apply();
	}
}
