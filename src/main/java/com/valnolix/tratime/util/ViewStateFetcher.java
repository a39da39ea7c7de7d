/*
 * Fetches a web page on a background thread and saves one hidden form value from it under the
 * VIEWSTATE key of the default SharedPreferences. Failures are only logged, leaving any previously
 * stored value in place.
 */
package com.valnolix.tratime.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ViewStateFetcher {
	/**
	 * Use threading to fetch viewstate from tickerprice page
	 */
	public static void fetchViewState(final Context context)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String resultStr = "";
				try 
				{
					URL url = new URL("https://www.railway.gov.tw/tw/ticketprice_excel.aspx");
					HttpURLConnection urlConnection = 
							(HttpURLConnection)url.openConnection();
					// Both connecting and reading give up after 15 seconds, and the timeout lands
					// in the catch block.
					urlConnection.setConnectTimeout(15000);
		            urlConnection.setReadTimeout(15000);
		            
					urlConnection.connect();
					
		            BufferedReader rd = new BufferedReader(
							new InputStreamReader(urlConnection.getInputStream()));
					String line;
					try {
						while ((line = rd.readLine()) != null) {
							// Lines are joined without newlines, which the search below does not
							// need.
							resultStr += line;
						}
					} finally {
						rd.close();
					}
					
					int p = resultStr.indexOf("VIEWSTATE");
					p = resultStr.indexOf("=", p);
					// The value starts two characters after the first "=" that follows VIEWSTATE,
					// skipping the = and the opening quote, and ends at the next quote: for
					// VIEWSTATE="abc", p is the "=" position and substring returns abc.
					int q = resultStr.indexOf("\"", p+2);
					String viewState = resultStr.substring(p+2, q);
					
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
					editor.putString("VIEWSTATE", viewState);
					editor.apply();
					
					System.out.println("已更新VIEWSTATE");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				} 
			}
		}.start();
	}
}
