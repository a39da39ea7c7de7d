/*
 * Shows one bus route's stops in two swipeable lists, one for each direction, and keeps their
 * arrival estimates refreshed. The route comes in the intent built by start. onCreate sets up the
 * pages, a stop action dialog and a banner ad, then RouteLoadThread fetches the full route off the
 * UI thread, attaches each entry to its stop and installs the list adapters. Each successful load
 * or update calls onUpdateSuccess, which schedules startCountdown; its one-second ticks on the
 * shared Handler end by starting RouteUpdateThread, which merges fresh estimates into routeInfo
 * and calls onUpdateSuccess again, so the cycle repeats, while failures go through scheduleRetry.
 * The paused and pendingRefresh flags hold the cycle while the activity is in the background and
 * let onResume restart it.
 */
package tw.valnolix.bus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.MyApplication;
import com.viewpagerindicator.TitlePageIndicator;

import widget.popup.action.MenuItemEntry;
import widget.popup.action.TabSelectDialog;

import java.util.ArrayList;
import java.util.List;

import hotchemi.android.rate.AppRate;
import tw.valnolix.bus.adapter.RouteQueryAdapter;
import tw.valnolix.bus.model.Route;
import tw.valnolix.bus.model.StopArrival;
import tw.valnolix.bus.model.StopEntry;
import tw.valnolix.bus.data.BikeStationApi;
import tw.valnolix.bus.data.CitySettings;
import tw.valnolix.bus.data.FavoriteStore;
import tw.valnolix.bus.data.RouteDatabase;

public class RouteQuery extends InterstitialBaseActivity
{
	/**
	 * onCreate reads the route back from the "QUERY_ROUTE" extra and uses it at once, so route
	 * must be non-null and must survive being put into the intent as a Serializable.
	 */
	public static final void start(Context context, Route route)
	{
		Intent intent = new Intent(context, RouteQuery.class);
		intent.putExtra("QUERY_ROUTE", route);
		context.startActivity(intent);
	}

	Route queryRoute;

	AdView adView;
	ProgressDialog loadingDialog;
	TabSelectDialog tabDialog;
	ListView forwardStopList;
	ListView backStopList;
	TextView updateStatusView;

	StopPagerAdapter pagerAdapter;
	ViewPager viewPager;
	View forwardPage;
	View backPage;

	/**
	 * Full route returned by the loader thread; it stays null until RouteLoadThread succeeds, and
	 * the menu handler and the checkbox listener check for that.
	 */
	Route routeInfo;
	RouteQueryAdapter forwardAdapter;
	RouteQueryAdapter backAdapter;

	/**
	 * Refresh-cycle state, read and written on the UI thread: countdown is the seconds left before
	 * the next update, pendingRefresh marks a step skipped during a pause, and paused follows
	 * onPause and onResume.
	 */
	int countdown = 0;
	boolean pendingRefresh = false;
	boolean paused = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted to it run
	 * there; this lets RouteUpdateThread reach the adapters and views through it.
	 */
	Handler handler = new Handler();

	/**
	 * Holds exactly two views, forward at index 0 and back at index 1; StopPagerAdapter and
	 * getPageTitle rely on that order.
	 */
	List<View> pages = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_query);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		queryRoute = (Route)getIntent().getSerializableExtra("QUERY_ROUTE");

		setTitle(queryRoute.name);
		System.out.println("路線查詢 RouteId = "+queryRoute.routeId);
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setMessage("查詢中，請稍候...");
		loadingDialog.setCancelable(false);
		loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				RouteQuery.this.finish();
			}
		});

		MenuItemEntry menuItemStops = new MenuItemEntry(0, "\n行經路線\n");
		MenuItemEntry menuItemStations = new MenuItemEntry(2, "\n附近站牌\n");
		MenuItemEntry menuItemFavorite = new MenuItemEntry(1, "\n加入常用\n");
		MenuItemEntry menuLookMap = new MenuItemEntry(3, "\n本站地圖\n");

		tabDialog = new TabSelectDialog(this, 0);
		// In mode 0 only the map entry is offered; any other mode also gets the three entries
		// added above it.
		if (CitySettings.getMode(this) != 0)
		{
			tabDialog.addItem(menuItemStops);
			tabDialog.addItem(menuItemStations);
			tabDialog.addItem(menuItemFavorite);
		}
		tabDialog.addItem(menuLookMap);
		tabDialog.setOnTabSelectListener(tabSelectListener);

		forwardPage = getLayoutInflater().inflate(R.layout.page_list_view, null);
		backPage = getLayoutInflater().inflate(R.layout.page_list_view, null);
		pages.add(forwardPage);
		pages.add(backPage);

		pagerAdapter = new StopPagerAdapter();
		viewPager = (ViewPager)findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		TitlePageIndicator pageIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
		pageIndicator.setViewPager(viewPager);

		forwardStopList = (ListView)forwardPage.findViewById(R.id.listStops);
		forwardStopList.setOnItemClickListener(stopItemClickListener);
		// The tags 1 and 2 become selectedDirection on click, where 1 selects forwardStops and any
		// other value selects backStops.
		forwardStopList.setTag(1);

		backStopList = (ListView)backPage.findViewById(R.id.listStops);
		backStopList.setOnItemClickListener(stopItemClickListener);
		backStopList.setTag(2);

		CheckBox chkShowProvider = (CheckBox)findViewById(R.id.chkShowProvider);
		chkShowProvider.setOnCheckedChangeListener(showProviderListener);
		// The car-id checkbox stays visible only for regions 1, 5 and 8; INVISIBLE still keeps its
		// space in the layout.
		if (queryRoute.region != 1 &&
			queryRoute.region != 5 &&
			queryRoute.region != 8)
		{
			chkShowProvider.setVisibility(View.INVISIBLE);
		}

		updateStatusView = (TextView)findViewById(R.id.txtUpdate);

		// On a fresh activity routeInfo is still null, so the load starts here. The dialog cannot
		// be dismissed by back or an outside tap, but its cancel button finishes the activity.
		if (routeInfo == null)
		{
			loadingDialog.show();
			new RouteLoadThread().start();
		}

		
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.ad_key_banner_ad));
		adView.setAdSize(AdSize.SMART_BANNER);
		
		ViewGroup adLayout = (ViewGroup)findViewById(R.id.ADView);
		adLayout.addView(adView);
		
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		MyApplication myApp = (MyApplication)getApplication();
		Tracker tracker = myApp.getTracker();

		// Regions 1 and 2 share one screen name. For any other region, such as 0, no name is set
		// here, so the hit goes out with whatever name the shared tracker already holds.
		if (queryRoute.region == 1 ||
			queryRoute.region == 2)
			tracker.setScreenName("台北路線查詢");
		else if (queryRoute.region == 3)
			tracker.setScreenName("桃園路線查詢");
		else if (queryRoute.region == 5)
			tracker.setScreenName("台中路線查詢");
		else if (queryRoute.region == 7)
			tracker.setScreenName("台南路線查詢");
		else if (queryRoute.region == 8)
			tracker.setScreenName("高雄路線查詢");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// startCountdown, scheduleRetry and onUpdateSuccess check this flag, so nothing is queued
		// while the activity is in the background.
		paused = true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		paused = false;
		// A value of 0 makes countdown <= 0, so an update thread starts at once on return.
		if (pendingRefresh)
			startCountdown(true, 0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (loadingDialog != null)
			loadingDialog.dismiss();
		
		// Ad
		if (adView != null)
			adView.destroy();
	}

	public void showLoadError()
	{
		// Called from the loader thread; the check keeps a dialog from being shown by an activity
		// that is closing.
		if (isFinishing())
			return;

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				loadingDialog.dismiss();

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(RouteQuery.this);
				builder.setTitle("發生錯誤");
				builder.setMessage("無法連線，請檢查連線或稍後再嘗試");
				builder.setPositiveButton("確定", null);
				builder.show();
			}
		});
	}
	
	public void scheduleRetry()
	{
		if (paused)
		{
			pendingRefresh = true;
			return;
		}

		updateStatusView.setText("時間更新失敗，五秒後重試");

		// After 3 s the countdown restarts at 3 and ticks 3, 2, 1, so the next update begins about
		// 6 s after the failure.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				startCountdown(true, 3);
			}
		}, 3000);
	}

	public void onUpdateSuccess()
	{
		// While paused, no next countdown is scheduled; pendingRefresh has onResume start one.
		if (paused)
		{
			pendingRefresh = true;
			return;
		}

		updateStatusView.setText("到站時間已更新");
		
		// The success message stays for 5 s, then a 25-second countdown runs, so the next update
		// starts about 30 s after this call.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
				startCountdown(true, 25);
			}
		}, 5000);
		
		// Runs 15 s after every successful update, so the rating check repeats each cycle. It only
		// acts when the stored flag is true, and any exception is caught so the prompt cannot
		// crash the screen.
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run() 
			{
		        try
		        {
		        	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RouteQuery.this);
		        	if (pref.getBoolean("ShouldPromptRate67", false))
		        	{
		            	AppRate.showRateDialogIfMeetsConditions(RouteQuery.this);
		        	}
		        }
		        catch (Exception e)
		        {
		        	e.printStackTrace();
		        }
			}
		}, 15000);
	}

	/**
	 * pendingRefresh records whether this call was stopped by a pause, so a countdown asked for
	 * while paused is picked up again by onResume, and a chain still running is left alone. With
	 * reset, countdown starts at value; otherwise each one-second tick lowers it by one. With value
	 * 25 the text shows 25, then 24 down to 1, and the update starts about 25 s after the call.
	 */
	public void startCountdown(boolean reset, int value)
	{
		pendingRefresh = paused;
		if (paused)
			return;

		if (reset)
			countdown = value;
		else
			countdown -= 1;

		// This branch also covers a restart with 0 from onResume and the Refresh item, which sets
		// countdown to 0 so the next tick lowers it to -1. No further tick is posted here; the
		// cycle continues only through onUpdateSuccess or scheduleRetry.
		if (countdown <= 0)
		{
			new RouteUpdateThread().start();
			updateStatusView.setText("更新中");
		}
		else
		{
			updateStatusView.setText(countdown+"秒後更新");
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					startCountdown(false, 0);
				}
			}, 1000);
		}
	}

	/**
	 * Uses the stop picked by stopItemClickListener before the dialog was shown. routeInfo is set
	 * by then because the lists only have rows after the loader has installed the adapters.
	 */
	TabSelectDialog.OnTabSelectListener tabSelectListener = new TabSelectDialog.OnTabSelectListener()
	{
		@Override
		public void onTabSelected(TabSelectDialog dialog, int entryId, int action)
		{
			StopArrival stop;
			if (selectedDirection == 1)
				stop = routeInfo.forwardStops.get(selectedIndex);
			else
				stop = routeInfo.backStops.get(selectedIndex);

			switch (action)
			{
			case 0:
			{
				// none
				break;
			}
			case 1:
			{
				if (CitySettings.getMode(RouteQuery.this) == 0)
				{
					FavoriteStore.add(RouteQuery.this, stop);
				}
				else
				{
					FavoriteStore.add(RouteQuery.this, stop);
				}
				break;
			}
			case 2:
			{
				// none
				break;
			}
			case 3:
			{
				RouteMap.start(RouteQuery.this, routeInfo, stop);
				break;
			}
			}
		}
	};

	CompoundButton.OnCheckedChangeListener showProviderListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The adapters exist only after a successful load, and toggling before then is
			// ignored.
			if (forwardAdapter == null || backAdapter == null)
				return;
			
			if (isChecked)
			{
				forwardAdapter.setShowCarIds(true);
				backAdapter.setShowCarIds(true);
			}
			else
			{
				forwardAdapter.setShowCarIds(false);
				backAdapter.setShowCarIds(false);
			}

			forwardAdapter.notifyDataSetChanged();
			backAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Written by stopItemClickListener and read by tabSelectListener.
	 */
	int selectedDirection = 1;
	int selectedIndex = 0;

	AdapterView.OnItemClickListener stopItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			selectedIndex = position;
			// The tag is the boxed 1 or 2 set in onCreate for each list.
			selectedDirection = (Integer)parent.getTag();
			
			tabDialog.show(view);
		}
	};

	/**
	 * Pages over the fixed pages list. isViewFromObject can compare by identity because
	 * instantiateItem returns the page view itself as its key.
	 */
	private class StopPagerAdapter extends PagerAdapter
	{
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			container.removeView(pages.get(position));
		}

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = pages.get(position);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public String getPageTitle(int position)
		{
			switch (position)
			{
			case 0:
				// An empty title is shown while a terminal is null. For region 0 the loader fills
				// the terminals in and then refreshes the indicator.
				return queryRoute.forwardTerminal != null ? "往  " + queryRoute.forwardTerminal : "";
			case 1:
				return queryRoute.backTerminal != null ? "往  " + queryRoute.backTerminal : "";
			}
			return "";
		}
	}

	/**
	 * Any exception, including the one thrown for a null result, goes to showLoadError, and the
	 * refresh cycle is then never started.
	 */
	class RouteLoadThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				BikeStationApi api = new BikeStationApi(RouteQuery.this, queryRoute.region);

				routeInfo = api.query(queryRoute);
				if (routeInfo == null)
					throw new Exception();
				((MyApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("路線查詢").setAction("查詢").setLabel(queryRoute.toLabel()).build());

				// attach each entry to its stop; region 1 may list it under the other direction
				for (StopEntry entry : routeInfo.entries)
				{
					// Direction counts as forward when it equals routeInfo.forwardDirection.
					// Region 8 entries with stopId 0 are matched by stopKey; all others are
					// matched by stopId.
					boolean forward = entry.direction == routeInfo.forwardDirection; 
					StopArrival arrival = (routeInfo.region == 8 && entry.stopId == 0)?
										  (routeInfo.findStopByKey(forward, entry.stopKey)):
										  (routeInfo.findStop(forward, entry.stopId));

					if (arrival != null)
						arrival.addEntry(entry);
					else if (routeInfo.region == 1)
					{
						// Region 1 fallback: look for the stop in the opposite direction and, if
						// it is found, flip the entry's direction so it matches that list. Any
						// nonzero value becomes 0 and 0 becomes 1, so 1 turns into 0. Entries
						// matching no stop are dropped.
						arrival = routeInfo.findStop(!forward, entry.stopId);
						if (arrival != null)
						{
							entry.direction = entry.direction != 0 ? 0 : 1;
							arrival.addEntry(entry);
						}
					}
				}

				// For region 0 each terminal is the name of the last stop in that direction. It is
				// copied into queryRoute, which supplies the page titles, and into routeInfo, and
				// the indicator is then redrawn on the UI thread.
				if (queryRoute.region == 0)
				{
					if (!routeInfo.forwardStops.isEmpty())
					{
						queryRoute.forwardTerminal = routeInfo.forwardStops.get(routeInfo.forwardStops.size()-1).name;
						routeInfo.forwardTerminal = queryRoute.forwardTerminal;
					}
					if (!routeInfo.backStops.isEmpty())
					{
						queryRoute.backTerminal = routeInfo.backStops.get(routeInfo.backStops.size()-1).name;
						routeInfo.backTerminal = queryRoute.backTerminal;
					}

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							((TitlePageIndicator)findViewById(R.id.indicator)).notifyDataSetChanged();
						}
					});
				}

				// Adapters are created and attached on the UI thread; onUpdateSuccess then starts
				// the first countdown.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						forwardAdapter = new RouteQueryAdapter(RouteQuery.this, routeInfo.forwardStops);
						backAdapter = new RouteQueryAdapter(RouteQuery.this, routeInfo.backStops);

						forwardStopList.setAdapter(forwardAdapter);
						backStopList.setAdapter(backAdapter);

						loadingDialog.dismiss();
						onUpdateSuccess();
					}
				});

			}
			catch (Exception e)
			{
				e.printStackTrace();
				showLoadError();
			}
		}
	}
	
	/**
	 * Stops are updated in place and not replaced, so the lists handed to the adapters stay the
	 * same objects and notifyDataSetChanged is enough to redraw them.
	 */
	class RouteUpdateThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				BikeStationApi api = new BikeStationApi(RouteQuery.this, queryRoute.region);

				Route updatedRoute = api.update(queryRoute);
				if (updatedRoute == null)
					throw new Exception();
				((MyApplication)getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("路線查詢").setAction("更新").setLabel(queryRoute.toLabel()).build());

				for (StopArrival updated : updatedRoute.stopArrivals)
				{
					// Here the direction counts as forward when the stop's direction equals its
					// routeDirection. Updated stops with no match in routeInfo are skipped.
					StopArrival stop = routeInfo.findStop(updated.direction == updated.routeDirection, updated.stopId);
					if (stop != null)
					{
						stop.estimate = updated.estimate;
						stop.status = updated.status;
						stop.refresh();
					}
				}
				
				// Entries are replaced as a whole and then reattached using the same rules as the
				// loader.
				routeInfo.entries = updatedRoute.entries;
				for (StopEntry entry : routeInfo.entries)
				{
					boolean forward = (entry.direction == routeInfo.forwardDirection); 
					StopArrival arrival = (routeInfo.region == 8 && entry.stopId == 0)?
										  (routeInfo.findStopByKey(forward, entry.stopKey)):
										  (routeInfo.findStop(forward, entry.stopId));

					if (arrival != null)
						arrival.addEntry(entry);
					else if (routeInfo.region == 1)
					{
						arrival = routeInfo.findStop(!forward, entry.stopId);
						if (arrival != null)
						{
							entry.direction = entry.direction != 0 ? 0 : 1;
							arrival.addEntry(entry);
						}
					}
				}

				
				// Runs on the UI thread through the handler. Dismissing the dialog again does no
				// harm once it is hidden, and onUpdateSuccess schedules the next countdown.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						forwardAdapter.notifyDataSetChanged();
						backAdapter.notifyDataSetChanged();

						loadingDialog.dismiss();
						onUpdateSuccess();
					}
				});

			}
			catch (Exception e)
			{
				e.printStackTrace();

				// Posted to the UI thread because scheduleRetry writes to updateStatusView.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						scheduleRetry();
					}
				});
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_route_query, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.busStopMap:
		{
			// Before the load finishes, the map falls back to the route stored in the local
			// database, and a toast is shown when that route or its stops are missing.
			if (routeInfo == null)
			{
				RouteDatabase db = new RouteDatabase(this);
				Route route = db.findRoute(queryRoute.region, queryRoute.routeId);
	
				if (route == null || !db.hasStops(route))
					Toast.makeText(this, "無站牌資料，請重新整理", Toast.LENGTH_LONG).show();
				else
					RouteMap.start(this, route);
			}
			else
				RouteMap.start(this, routeInfo);
			return true;
		}
		case R.id.routeInfo:
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Stays -1 when no theme has been stored; it is passed to the page as-is.
			int defaultTheme = preferences.getInt("theme", -1);

			WebView webView = new WebView(this);
			// A routeId of -1 means the route is identified by routeCode instead.
			webView.loadUrl("http://api.routes.example/api/routeInfo.php?region="+queryRoute.region
							+"&routeId="+(queryRoute.routeId != -1 ? queryRoute.routeId : queryRoute.routeCode)
							+"&theme="+defaultTheme);

			// With caching off, each opening of the dialog fetches the page again.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
			dialog.setView(webView);
			dialog.setCancelable(true);
			dialog.setNegativeButton("關閉", null);
			dialog.show();

			return true;
		}
		case R.id.Refresh:
		{
			// If a countdown is running, its next tick lowers this to -1 and starts an update at
			// once. If none is running, nothing else happens here.
			countdown = 0;
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}
}
