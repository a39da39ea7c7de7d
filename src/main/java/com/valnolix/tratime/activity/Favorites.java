/*
 * Shows favorite trips and favorite stations on two tabs over a ViewPager, with one listener on
 * each side keeping the tab and the page in step. Each fragment keeps a list that its adapter also
 * reads, and refills it from FavoriteStorage in onResume. A long press removes an item after
 * confirmation and saves the whole list back. A banner ad is loaded in onCreate and destroyed in
 * onDestroy.
 */
package com.valnolix.tratime.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valnolix.tratime.R;
import com.valnolix.tratime.ad.AdBanner;
import com.valnolix.tratime.adapter.StationFavoritesAdapter;
import com.valnolix.tratime.adapter.TripFavoritesAdapter;
import com.valnolix.tratime.model.Station;
import com.valnolix.tratime.model.Trip;
import com.valnolix.tratime.util.AnalyticsHelper;
import com.valnolix.tratime.util.FavoriteStorage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class Favorites extends AppCompatActivity {
    /**
     * Position 0 is the trip list and any other position the station list. The count of 2 matches
     * the two tabs added in onCreate.
     */
    static class FavoritesPagerAdapter extends FragmentPagerAdapter {
        public FavoritesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new TripFavoritesFragment();
            } else {
                return new StationFavoritesFragment();
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    public static class TripFavoritesFragment extends Fragment {
        TripFavoritesAdapter adapter;
        /**
         * The adapter is built on this same list instance. The fragment changes the list's
         * contents and then notifies the adapter, never replacing the list.
         */
        ArrayList<Trip> trips = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_favorites_list, container, false);

            adapter = new TripFavoritesAdapter(getActivity(), trips);
            ListView listView = (ListView) view.findViewById(R.id.listFavorites);

            listView.setAdapter(adapter);

            // Support onClick event
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter is backed directly by trips, so the ListView position indexes
                    // this list.
                    Trip trip = trips.get(position);
                    if (trip != null) {
                        // Opens TrainUnit with the clean name, code and new code of both ends of
                        // the trip.
                        Intent intent = new Intent(getActivity(), TrainUnit.class);
                        intent.putExtra("deptName", trip.from.getCleanName());
                        intent.putExtra("deptCode", trip.from.code);
                        intent.putExtra("deptNewCode", trip.from.newCode);
                        intent.putExtra("destName", trip.to.getCleanName());
                        intent.putExtra("destCode", trip.to.code);
                        intent.putExtra("destNewCode", trip.to.newCode);
                        startActivity(intent);
                    }
                }
            });

            // Support onLongClick to remove trip
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // Returning true below consumes the long press, so the item click does not
                    // also fire.
                    final Trip trip = trips.get(position);
                    if (trip != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("確定要移除這個項目？");
                        builder.setMessage(trip.from.getCleanName() + " → " + trip.to.getCleanName());
                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remove the trip
                                trips.remove(position);
                                // Notifying right after the removal keeps the ListView from
                                // reading a row past the shortened list. saveTrips then writes the
                                // whole remaining list.
                                adapter.notifyDataSetChanged();
                                // Persist the list
                                FavoriteStorage.saveTrips(getActivity(), trips);
                            }
                        });
                        // A null listener simply dismisses the dialog.
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }
                    return true;
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reload trips
            trips.clear();
            // clear plus addAll keeps the instance the adapter holds. Reloading on every resume
            // picks up favorites added on other screens.
            trips.addAll(FavoriteStorage.loadTrips(getActivity()));

            // Refresh data set
            adapter.notifyDataSetChanged();

            // Show help dialog if no favorite present
            if (trips.isEmpty()) {
                // Show some tips
                if (FavoriteStorage.loadStations(getActivity()).isEmpty()) {
                    // The empty-state tip appears only when both trips and stations are empty, and
                    // it reappears on every resume while they stay empty.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("您沒有任何收藏項目");
                    builder.setMessage("可在查詢畫面點選「加入常用」新增項目");
                    builder.setPositiveButton("確定", null);
                    builder.show();
                }
            } else {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The one-time tip is marked as seen only when its button is pressed.
                // setCancelable(false) makes that button the only way to close it, so the flag is
                // always written when the dialog is dismissed.
                if (!prefs.getBoolean("FavoriteTipPrompted", false)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("「快查」按鈕");
                    builder.setMessage("常用行程的「快查」按鈕可直接查詢當日班次，點選快查按鈕以外的地方則可設定查詢不同的乘車日期、時間");
                    builder.setCancelable(false);
                    builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            prefs.edit().putBoolean("FavoriteTipPrompted", true).apply();
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    public static class StationFavoritesFragment extends Fragment {
        StationFavoritesAdapter adapter;
        /**
         * Shared by reference with the adapter, the same way trips is in the trip fragment.
         */
        ArrayList<Station> stations = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_favorites_list, container, false);

            adapter = new StationFavoritesAdapter(getActivity(), stations);
            ListView listView = (ListView) view.findViewById(R.id.listFavorites);

            listView.setAdapter(adapter);

            // Support onClick event
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Station station = stations.get(position);
                    if (station != null) {
                        // The date is always taken on Asia/Taipei time, whatever the device's
                        // zone. MONTH counts from 0, so one is added before padding; month index 2
                        // becomes "03".
                        TimeZone timeZone = TimeZone.getTimeZone("Asia/Taipei");
                        Calendar calendar = Calendar.getInstance(timeZone);
                        String date = calendar.get(Calendar.YEAR) + "/" +
                                twoDigits(calendar.get(Calendar.MONTH) + 1) + "/" +
                                twoDigits(calendar.get(Calendar.DATE));

                        // The analytics event is sent before the query screen is launched.
                        AnalyticsHelper.trackEvent(getContext(), "台鐵單元", "行動版各站查詢", station.getCleanName());

                        Intent intent = new Intent(getContext(), MobileQuery.class);
                        intent.putExtra("title", station.getCleanName() + "站最近列車");
                        // Query type 1 with a "newCode-cleanName" station value and today's date.
                        // This is the same intent that StationFavoritesAdapter builds for the
                        // up-bound button.
                        intent.putExtra("queryType", 1);
                        intent.putExtra("queryStation", station.newCode + "-" + station.getCleanName());
                        intent.putExtra("date", date);
                        startActivity(intent);
                    }
                }
            });

            // Support onLongClick to remove station
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    final Station station = stations.get(position);
                    if (station != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("確定要移除這個項目？");
                        builder.setMessage(station.getCleanName() + "站");
                        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Remove the station
                                stations.remove(position);
                                adapter.notifyDataSetChanged();
                                // Persist the list
                                FavoriteStorage.saveStations(getActivity(), stations);
                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }
                    return true;
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Reload stations
            stations.clear();
            // Refilled in place, so the adapter's list reference stays valid.
            stations.addAll(FavoriteStorage.loadStations(getActivity()));

            // Refresh data set
            adapter.notifyDataSetChanged();
        }

        /**
         * Pads one-digit values with a leading zero: 3 gives "03", 12 gives "12".
         */
        private static String twoDigits(int n) {
            return (n < 10) ? "0" + Integer.toString(n) : Integer.toString(n);
        }
    }

    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorites);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Final so that it can be captured; the Up button is shown only if the toolbar produced an
        // action bar.
        final ActionBar actionBar = getSupportActionBar();

        // Show the Up button in the action bar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // View Pager
        FavoritesPagerAdapter favoritesPagerAdapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(favoritesPagerAdapter);

        // When swiping between pages, select the corresponding tab.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (tabLayout != null) {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    if (tab != null) {
                        tab.select();
                    }
                }
            }
        });

        // Add the tabs and switch pages when a tab is selected
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // The tab order must match FavoritesPagerAdapter.getItem: the first tab is trips and the
        // second is stations.
        tabLayout.addTab(tabLayout.newTab().setText("行程"));
        tabLayout.addTab(tabLayout.newTab().setText("車站"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab positions map one to one onto pager pages.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Load Ad
        bannerAd = new AdBanner(this, getString(R.string.ad_key_banner_ad));
        bannerAd.loadInto((LinearLayout) findViewById(R.id.ADView));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish is followed by the super call, whose result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    AdBanner bannerAd;

    @Override
    protected void onDestroy() {
        // The banner is destroyed before the activity's own teardown in super.onDestroy.
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        super.onDestroy();
    }
}
