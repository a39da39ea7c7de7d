/*
 * Hosts a three-page rail query screen: a ViewPager of time-table, per-station and fare fragments,
 * kept in step with a TabLayout, with a banner ad below. onCreate loads the station list and
 * region string arrays into static fields, and the nested fragments read these when the user opens
 * their two-step region-then-station pick dialogs. The time and station fragments restore the last
 * used stations from default SharedPreferences and write them back on each query. They then start
 * MobileQuery or WebQuery with extras built from the picks. Intent extras choose the opening page
 * and can preset the departure and destination; onStart reports a screen view through the
 * application's analytics tracker.
 */
package com.valnolix.tratime.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnolix.tratime.R;
import com.valnolix.tratime.ad.AdBanner;
import com.valnolix.tratime.model.Station;
import com.valnolix.tratime.model.Trip;
import com.valnolix.tratime.util.FavoriteStorage;
import com.valnolix.tratime.util.ViewStateFetcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.IllegalFormatConversionException;
import java.util.TimeZone;

/**
 * Activity that owns the pager, the tabs and the ad banner; its static fields hold the station
 * data that the pick dialogs of all three fragments read.
 */
public class TrainUnit extends AppCompatActivity
{
    ViewPager viewPager;

    /**
     * Loaded in onCreate from Station.loadStations. A station's index here is the same index the
     * pick dialogs receive as which, so this list and stationNames must stay in the same order.
     */
    static ArrayList<Station> stations;
    /**
     * Built from stations in the same order, one name per element, so a dialog row position maps
     * straight back to stations.get(position).
     */
    static String[] stationNames;
    /**
     * Read from string-array resources in onCreate. regions feeds the first pick dialog, and
     * stationsOfRegions[i] names the station the second dialog scrolls to for region i, so both
     * arrays must be indexed alike.
     */
    static String[] regions, stationsOfRegions, firstStationsInRegions;
    /**
     * Assigned only after the page listener is attached, which is why that listener null-checks
     * it.
     */
    TabLayout tabLayout;

    /**
     * Created at the end of onCreate and released in onDestroy.
     */
    AdBanner adBanner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_unit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The fragments use the same default preferences file for their saved stations, so
        // removing keys here changes what they restore.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Previously saved stations are cleared once and the user is told to pick them again
        if (prefs.getString("startSta", null) != null || prefs.getString("querySta", null) != null)
        {
            // The flag defaults to true, so the first launch that finds saved stations clears
            // them. The flag is then stored as false, so stations saved afterwards survive later
            // launches.
            if (prefs.getBoolean("ShouldClearSavedStation2", true))
            {
                SharedPreferences.Editor editor = prefs.edit();
                // endSta is removed together with the keys tested above, even though it is not
                // part of the test.
                editor.remove("startSta");
                editor.remove("endSta");
                editor.remove("querySta");
                editor.putBoolean("ShouldClearSavedStation2", false);
                editor.apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the notice stays until its button is pressed.
                builder.setCancelable(false);
                builder.setMessage("因台鐵網站改版，已清除上次搭車車站紀錄，請重新選取乘車車站");
                builder.setPositiveButton("知道了", null);
                builder.show();
            }
        }
        else
        {
            // With nothing saved there is nothing to clear, so the flag is switched off now.
            // Otherwise stations saved during this run would be wiped on the next launch, because
            // the default would still be true.
            prefs.edit().putBoolean("ShouldClearSavedStation2", false).apply();
        }

        // Page order 0, 1, 2 must match the three tabs added below, the position-2 check in the
        // page listener and the page indexes used for the intent extras further down.
        TrainPagerAdapter pagerAdapter = new TrainPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // Keeps the tab strip following swipes and programmatic page changes; tabLayout is still
        // null if a page change fires before it is assigned.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                if (tabLayout != null)
                {
                    TabLayout.Tab tab = tabLayout.getTabAt(position);
                    if (tab != null)
                        tab.select();
                }
                // Page 2 is the fare page; each time it becomes selected, the activity is passed
                // to ViewStateFetcher.fetchViewState.
                if (position == 2)
                {
                    ViewStateFetcher.fetchViewState(TrainUnit.this);
                }
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Tabs are added in pager order, so a tab's position equals its page index.
        tabLayout.addTab(
            tabLayout.newTab().setText("時刻及動態")
        );
        tabLayout.addTab(
            tabLayout.newTab().setText("各站最近列車")
        );
        tabLayout.addTab(
            tabLayout.newTab().setText("票價")
        );

        // Selecting a tab moves the pager, whose listener then selects the same tab again. That
        // second select only reaches onTabReselected, which does nothing, so the round trip stops
        // there.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        Intent intent = getIntent();
        // showStaQuery opens the per-station page and showPriceQuery the fare page. If both are
        // set the station page wins; with neither the pager stays on page 0.
        if (intent.getBooleanExtra("showStaQuery", false))
            viewPager.setCurrentItem(1);
        else if (intent.getBooleanExtra("showPriceQuery", false))
            viewPager.setCurrentItem(2);

        // Fills the shared static station data. The fragments read it only from click handlers,
        // which run on the main thread after onCreate has returned.
        stations = Station.loadStations(this);
        // Example: with 3 loaded stations the array has 3 slots, and stationNames[k] is
        // stations.get(k).name for k = 0..2.
        stationNames = new String[stations.size()];
        for (int i = 0; i < stationNames.length; i++)
        {
            stationNames[i] = stations.get(i).name;
        }
        regions = getResources().getStringArray(R.array.regions);
        stationsOfRegions = getResources().getStringArray(R.array.stationOfRegions);
        firstStationsInRegions = getResources().getStringArray(R.array.firstStationInRegions);

        adBanner = new AdBanner(this, getString(R.string.ad_key_banner_ad));
        // The banner is loaded into the ADView container with the key from the ad_key_banner_ad
        // string resource.
        adBanner.loadInto((LinearLayout) findViewById(R.id.ADView));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // onCreate enables the toolbar's up arrow, so pressing it closes this activity; the call
        // still falls through to super.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // Releases the banner before the superclass tears the activity down.
        if (adBanner != null)
            adBanner.destroy();
        super.onDestroy();
    }

    /**
     * Maps pager positions to new fragment instances. FragmentPagerAdapter calls getItem only when
     * no fragment exists yet for a position.
     */
    static class TrainPagerAdapter extends FragmentPagerAdapter
    {
        public TrainPagerAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position)
        {
            if (position == 0)
            {
                return new TimeQueryFragment();
            }
            else if (position == 1)
            {
                return new StationQueryFragment();
            }
            else if (position == 2)
            {
                return new PriceQueryFragment();
            }
            // Reached only for positions outside 0..2, and getCount of 3 keeps the pager from
            // asking for those.
            return null;
        }

        @Override
        public int getCount()
        {
            return 3;
        }
    }

    /**
     * Time-table query page. It holds the chosen departure and destination stations, the date
     * text, the HHmm time and the train type, and turns them into a MobileQuery or WebQuery
     * launch.
     */
    public static class TimeQueryFragment extends Fragment
    {
        /**
         * Row index from R.array.selectType as set by typeListener. It is sent as the type extra
         * and picks the trainclass branch of the web URL; the default 2 selects the third branch.
         */
        private int trainType = 2;
        /**
         * Counts queries started from this fragment instance. It is incremented before being sent,
         * so the first launch carries 1.
         */
        int queryCount = 0;
        private Button startButton, endButton, dateButton, timeButton, typeButton;
        /**
         * Either may stay null until chosen; every query and favorite handler checks both before
         * use.
         */
        Station startStation, endStation;
        private SharedPreferences prefs;
        /**
         * Departure time as four digits HHmm, e.g. 8:05 is "0805". The mobile query splits it into
         * "08:05" and the web query sends it unchanged.
         */
        String time;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_time_query, container, false);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // All date and time defaults use Taipei time, whatever the device's own zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
            // Example: at 14:07 Taipei time this gives "1407", and the time button shows "14:07".
            time = String.format("%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

            startButton = (Button) view.findViewById(R.id.btnStart);
            startButton.setOnClickListener(startListener);
            endButton = (Button) view.findViewById(R.id.btnEnd);
            endButton.setOnClickListener(endListener);
            typeButton = (Button) view.findViewById(R.id.btnType);
            typeButton.setOnClickListener(typeListener);
            dateButton = (Button) view.findViewById(R.id.btnDate);
            dateButton.setOnClickListener(dateListener);
            // Calendar.MONTH is zero-based, hence the +1. twoDigits pads month and day so the text
            // reads yyyy/MM/dd, and this text is later sent as the date unchanged.
            dateButton.setText(calendar.get(Calendar.YEAR) + "/" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "/" + twoDigits(calendar.get(Calendar.DAY_OF_MONTH)));
            timeButton = (Button) view.findViewById(R.id.btnTime);
            timeButton.setOnClickListener(timeListener);
            timeButton.setText(String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
            view.findViewById(R.id.btnChange).setOnClickListener(swapListener);
            view.findViewById(R.id.btnAddToFavorite).setOnClickListener(favoriteListener);
            view.findViewById(R.id.btnMobileQuery).setOnClickListener(mobileQueryListener);
            view.findViewById(R.id.btnWebQuery).setOnClickListener(webQueryListener);

            // Departure and destination are resolved separately: intent extras first, then the
            // last saved station, else a prompt label with the station left null.
            Intent intent = getActivity().getIntent();

            // The presence of deptName alone selects this branch; deptCode and deptNewCode are
            // taken as given, even if the caller left them out.
            if (intent.hasExtra("deptName"))
            {
                startStation = new Station();
                startStation.name = intent.getStringExtra("deptName");
                startStation.code = intent.getStringExtra("deptCode");
                startStation.newCode = intent.getStringExtra("deptNewCode");
                startButton.setText(startStation.getCleanName());
            }
            else if (prefs.getString("startSta", null) != null)
            {
                startStation = new Station();
                startStation.name = prefs.getString("startSta", "");
                // saveQuery stores the code as an int, so it is turned back into text here; a
                // missing key yields "0".
                startStation.code = Integer.toString(prefs.getInt("startStaCode", 0));
                startStation.newCode = prefs.getString("startStaNCode", "");
                startButton.setText(startStation.getCleanName());
            }
            else
            {
                startButton.setText("請選擇起站");
            }

            // Same three-way choice as the departure, using the dest extras and the endSta keys.
            if (intent.hasExtra("destName"))
            {
                endStation = new Station();
                endStation.name = intent.getStringExtra("destName");
                endStation.code = intent.getStringExtra("destCode");
                endStation.newCode = intent.getStringExtra("destNewCode");
                endButton.setText(endStation.getCleanName());
            }
            else if (prefs.getString("endSta", null) != null)
            {
                endStation = new Station();
                endStation.name = prefs.getString("endSta", "");
                endStation.code = Integer.toString(prefs.getInt("endStaCode", 0));
                endStation.newCode = prefs.getString("endStaNCode", "");
                endButton.setText(endStation.getCleanName());
            }
            else
            {
                endButton.setText("請選擇迄站");
            }
            return view;
        }

        /**
         * Opens a date picker seeded with today's Taipei date; picking a date also resets the time
         * to midnight.
         */
        private View.OnClickListener dateListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Context context = getActivity();
                // On Samsung devices with API 21-22 the date picker can throw IllegalFormatConversionException
                // while formatting its strings; such format specifiers are retried as %s
                if (needsDatePickerFix())
                    context = new ContextWrapper(getActivity())
                    {
                        // Built lazily on the first getResources call and reused for every later
                        // call.
                        private Resources fixedResources;

                        @Override
                        public Resources getResources()
                        {
                            Resources resources = super.getResources();
                            // Copies the activity's assets, display metrics and configuration, so
                            // only getString with format arguments behaves differently.
                            if (fixedResources == null)
                                fixedResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration())
                                {
                                    @Override
                                    public String getString(int id, Object... args) throws NotFoundException
                                    {
                                        try
                                        {
                                            // Normal path: when formatting succeeds, the result is
                                            // returned as is.
                                            return super.getString(id, args);
                                        }
                                        catch (IllegalFormatConversionException e)
                                        {
                                            Log.e("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
                                            // Example: if the template holds %d but the argument
                                            // is a String, the exception's conversion is 'd'.
                                            // Every %d then becomes %s, and the template is
                                            // formatted again with the same arguments in the
                                            // configuration's locale.
                                            String template = super.getString(id);
                                            template = template.replaceAll("%" + e.getConversion(), "%s");
                                            return String.format(getConfiguration().locale, template, args);
                                        }
                                    }
                                };
                            return fixedResources;
                        }
                    };

                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
                DatePickerDialog dialog = new DatePickerDialog(context, 0, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth)
                    {
                        // The picker's month is zero-based like Calendar.MONTH, so 1 is added
                        // before padding.
                        dateButton.setText(year + "/" + twoDigits(month + 1) + "/" + twoDigits(dayOfMonth));
                        // The button text and the time field are reset together so the shown time
                        // and the sent time stay equal.
                        timeButton.setText("00:00");
                        time = "0000";
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.setTitle("請選擇乘車日期");
                dialog.show();
            }
        };
        /**
         * True only for one manufacturer, compared case-insensitively, running API 21 or 22.
         */
        private static boolean needsDatePickerFix()
        {
            return Build.MANUFACTURER.equalsIgnoreCase("samsung") && isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
        }

        /**
         * Both bounds are inclusive, so the range 21..22 accepts exactly SDK 21 and 22.
         */
        private static boolean isSdkInRange(int from, int to)
        {
            return android.os.Build.VERSION.SDK_INT >= from && android.os.Build.VERSION.SDK_INT <= to;
        }

        private View.OnClickListener timeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The picker opens at the current Taipei time in 24-hour mode, not at the time
                // already chosen.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener()
                {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute)
                    {
                        System.out.println(hourOfDay + " " + minute);
                        // Stores HHmm and shows HH:mm; e.g. hour 9 and minute 5 give "0905" and
                        // "09:05".
                        time = String.format("%02d%02d", hourOfDay, minute);
                        timeButton.setText(String.format("%02d:%02d", hourOfDay, minute));
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                dialog.setTitle("請選擇乘車時間");
                dialog.show();
            }
        };

        private View.OnClickListener startListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Two-step pick: a region list first, then the full station list scrolled to that
                // region's station.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("選取起站區域");
                builder.setItems(regions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int i)
                    {
                        // Linear search for the station whose clean name equals the region's
                        // entry. j stops at the first match, or at stations.size() if nothing
                        // matches. Example: if that name is at index 40, the station list opens
                        // scrolled to row 40.
                        int j = 0;
                        for (; j < stations.size(); j++)
                        {
                            if (stations.get(j).getCleanName().equals(stationsOfRegions[i]))
                            {
                                break;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("選取起站");
                        // The second dialog always lists every station, so which indexes stations
                        // directly; the region only sets the scroll position.
                        builder.setItems(stationNames, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Keeps the Station object from the shared list itself rather than
                                // a new one.
                                startStation = stations.get(which);
                                startButton.setText(startStation.getCleanName());
                            }
                        });
                        AlertDialog dialog1 = builder.show();
                        dialog1.getListView().setSelection(j);
                    }
                });
                builder.show();
            }
        };

        /**
         * Same two-step pick as startListener, but it writes endStation and endButton.
         */
        private View.OnClickListener endListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("選取到達區域");
                builder.setItems(regions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int i)
                    {
                        int j = 0;
                        for (; j < stations.size(); j++)
                        {
                            if (stations.get(j).getCleanName().equals(stationsOfRegions[i]))
                            {
                                break;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("選取到達站");
                        builder.setItems(stationNames, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                endStation = stations.get(which);
                                endButton.setText(endStation.getCleanName());
                            }
                        });
                        AlertDialog dialog1 = builder.show();
                        dialog1.getListView().setSelection(j);
                    }
                });
                builder.show();
            }
        };
        private View.OnClickListener swapListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Swaps only when both ends are chosen; if either is null the click does nothing.
                if (startStation != null && endStation != null)
                {
                    Station station = startStation;
                    startStation = endStation;
                    endStation = station;
                    startButton.setText(startStation.getCleanName());
                    endButton.setText(endStation.getCleanName());
                }
            }
        };
        /**
         * The chosen row index becomes trainType directly, so the order of R.array.selectType
         * decides what each index means to both query builders.
         */
        private View.OnClickListener typeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String[] types = getResources().getStringArray(R.array.selectType);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("選取車種");
                builder.setItems(types, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        typeButton.setText(types[which]);
                        trainType = which;
                    }
                });
                builder.show();
            }
        };

        private View.OnClickListener mobileQueryListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both stations must be set, because saveQuery and the extras below dereference
                // them.
                if (startStation == null || endStation == null)
                {
                    Toast.makeText(getActivity(), "請選擇起迄車站", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Saves the pair before launching, so the next onCreateView restores it.
                saveQuery();
                // The analytics label is the two button texts joined by an arrow with the 【 and 】
                // brackets removed, e.g. 【A】 and B give A→B.
                String trip = (startButton.getText().toString() + "→" + endButton.getText().toString()).replaceAll("【", "").replaceAll("】", "");
                ((MyApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("台鐵單元").setAction("行動版時刻查詢").setLabel(trip).build());
                queryCount++;
                Intent intent = new Intent(getActivity(), MobileQuery.class);
                intent.putExtra("title", "列車動態查詢");
                intent.putExtra("queryType", 0);
                intent.putExtra("queryTimes", queryCount);
                // Passes the date button's text, which both the initial setup and the picker write
                // as yyyy/MM/dd.
                intent.putExtra("date", dateButton.getText());
                // Example: "0805" becomes "08:05". Every writer of time pads it to four
                // characters, so both substrings are always valid.
                intent.putExtra("time", time.substring(0, 2) + ":" + time.substring(2));
                // Stations are sent as newCode-cleanName, e.g. newCode "100" and name "A" give
                // "100-A".
                intent.putExtra("dept", startStation.newCode + "-" + startStation.getCleanName());
                intent.putExtra("dest", endStation.newCode + "-" + endStation.getCleanName());
                intent.putExtra("type", trainType);
                startActivity(intent);
            }
        };
        private View.OnClickListener webQueryListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (startStation == null || endStation == null)
                {
                    Toast.makeText(getActivity(), "請選擇起迄車站", Toast.LENGTH_SHORT).show();
                    return;
                }
                saveQuery();

                // The web query uses the code fields, not newCode, together with the date text,
                // the HHmm start time and a fixed end time of 2359.
                String url = "http://twtraffic.tra.gov.tw/twrail/SearchResult.aspx?searchtype=0&fromstation=" + startStation.code + "&tostation=" + endStation.code;
                url += String.format("&searchdate=%s&fromtime=%s&totime=2359", dateButton.getText(), time);
                // trainType 0, 1 and 2 each add their own trainclass filter; any other value adds
                // none.
                if (trainType == 0)
                {
                    url += "&trainclass='1100','1101','1102','1103','1107','1108','1110','1111','1114','1115','1120'";
                }
                else if (trainType == 1)
                {
                    url += "&trainclass='1131','1132','1140'";
                }
                else if (trainType == 2)
                {
                    url += "&trainclass=2";
                }
                String trip = (startButton.getText().toString() + "→" + endButton.getText().toString()).replaceAll("【", "").replaceAll("】", "");
                ((MyApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("台鐵單元").setAction("網頁版時刻查詢").setLabel(trip).build());
                queryCount++;
                // The URL and the counter are the only query data sent; WebQuery gets no separate
                // station or date extras.
                Intent intent = new Intent(getActivity(), WebQuery.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "列車時刻查詢");
                intent.putExtra("queryType", 0);
                intent.putExtra("queryTimes", queryCount);
                startActivity(intent);
            }
        };
        private View.OnClickListener favoriteListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (startStation == null || endStation == null)
                {
                    Toast.makeText(getActivity(), "請選擇起迄車站", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stores the pair as a Trip through FavoriteStorage and confirms with a dialog.
                // This path does not write the last-used preference keys.
                Trip trip = new Trip(startStation, endStation);
                FavoriteStorage.saveTrip(getContext(), trip);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("已新增收藏的查詢");
                builder.setMessage(startStation.getCleanName() + " → " + endStation.getCleanName());
                builder.setPositiveButton("確定", null);
                builder.show();
            }
        };
        /**
         * Writes the pair under the keys onCreateView reads back; callers must have null-checked
         * both stations. The clean name is stored. The codes go through Integer.parseInt, which
         * throws NumberFormatException for a code that is null or not a decimal integer.
         */
        private void saveQuery()
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("startSta", startStation.getCleanName());
            editor.putInt("startStaCode", Integer.parseInt(startStation.code));
            editor.putString("startStaNCode", startStation.newCode);
            editor.putString("endSta", endStation.getCleanName());
            editor.putInt("endStaCode", Integer.parseInt(endStation.code));
            editor.putString("endStaNCode", endStation.newCode);
            // apply writes in the background, so the query launch that follows does not wait for
            // the disk.
            editor.apply();
        }
    }

    /**
     * Single-station page: restores the last queried station, lets the user pick another, and
     * launches a per-station query or stores the station as a favorite.
     */
    public static class StationQueryFragment extends Fragment
    {
        private Button stationButton;
        Station selectedStation;
        private SharedPreferences prefs;
        /**
         * Counts launches from this fragment instance, incremented before each one is sent.
         */
        int queryCount = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_station_query, container, false);
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            stationButton = (Button) view.findViewById(R.id.btnStation);
            stationButton.setOnClickListener(stationListener);
            view.findViewById(R.id.btnMobileQuery).setOnClickListener(mobileQueryListener);
            view.findViewById(R.id.btnWebQuery).setOnClickListener(webQueryListener);
            view.findViewById(R.id.btnAddToFavorite).setOnClickListener(favoriteListener);

            // Only the saved preference is read here; unlike the time page, intent extras do not
            // preset this station.
            if (prefs.getString("querySta", null) != null)
            {
                selectedStation = new Station();
                selectedStation.name = prefs.getString("querySta", "");
                selectedStation.code = Integer.toString(prefs.getInt("queryStaCode", 0));
                selectedStation.newCode = prefs.getString("queryStaNCode", "");
                stationButton.setText(selectedStation.getCleanName());
            }
            else
            {
                stationButton.setText("請選擇車站");
            }
            return view;
        }
        /**
         * Same region-then-station pick as the time page, writing selectedStation and the button
         * text.
         */
        private View.OnClickListener stationListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("選取區域");
                builder.setItems(regions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int i)
                    {
                        int j = 0;
                        for (; j < stations.size(); j++)
                        {
                            if (stations.get(j).getCleanName().equals(stationsOfRegions[i]))
                            {
                                break;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("選取車站");
                        builder.setItems(stationNames, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                selectedStation = stations.get(which);
                                stationButton.setText(selectedStation.getCleanName());
                            }
                        });
                        AlertDialog dialog1 = builder.show();
                        dialog1.getListView().setSelection(j);
                    }
                });
                builder.show();
            }
        };
        private View.OnClickListener mobileQueryListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The station must be set before saveQuery dereferences it.
                if (selectedStation == null)
                {
                    Toast.makeText(getActivity(), "請選擇車站", Toast.LENGTH_SHORT).show();
                    return;
                }
                saveQuery();
                // The date is always today in Taipei time; the user only chooses the station.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
                String date = calendar.get(Calendar.YEAR) + "/" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "/" + twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
                String station = stationButton.getText().toString().replaceAll("【", "").replaceAll("】", "");
                ((MyApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("台鐵單元").setAction("行動版各站查詢").setLabel(station).build());
                queryCount++;
                Intent intent = new Intent(getActivity(), MobileQuery.class);
                intent.putExtra("title", selectedStation.getCleanName() + "站最近列車");
                intent.putExtra("queryType", 1);
                intent.putExtra("queryTimes", queryCount);
                // Same newCode-cleanName form as the time page's dept and dest extras.
                intent.putExtra("queryStation", selectedStation.newCode + "-" + selectedStation.getCleanName());
                intent.putExtra("date", date);
                startActivity(intent);
            }
        };
        private View.OnClickListener webQueryListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Row 0 or 1 of this list is sent as the direction value in the URL.
                final String[] directions = {"上行", "下行"};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("選取行駛方向");
                builder.setItems(directions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The direction dialog opens before this check, so with no station chosen
                        // the user picks a direction and only then sees the toast.
                        if (selectedStation == null)
                        {
                            Toast.makeText(getActivity(), "請選擇車站", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        saveQuery();
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Taipei"));
                        String date = calendar.get(Calendar.YEAR) + "/" + twoDigits(calendar.get(Calendar.MONTH) + 1) + "/" + twoDigits(calendar.get(Calendar.DAY_OF_MONTH));
                        // Like the time page, the web query uses code rather than newCode.
                        String url = "http://twtraffic.tra.gov.tw/twrail/SearchResult.aspx?searchtype=1&fromstation=" + selectedStation.code;
                        url += "&searchdate=" + date + "&totime=2359";
                        // fromtime is the current Taipei time as HHmm, not a time the user picked.
                        url += String.format("&fromtime=%02d%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                        url += "&traindirection=" + which + "";
                        String station = stationButton.getText().toString().replaceAll("【", "").replaceAll("】", "");
                        ((MyApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder().setCategory("台鐵單元").setAction("網頁版各站查詢").setLabel(station).build());
                        queryCount++;
                        Intent intent = new Intent(getActivity(), WebQuery.class);
                        intent.putExtra("url", url);
                        // The title reuses the bracket-stripped button text built for the
                        // analytics label.
                        intent.putExtra("title", station + "站最近列車");
                        intent.putExtra("queryType", 1);
                        intent.putExtra("queryTimes", queryCount);
                        startActivity(intent);
                    }
                });
                builder.show();
            }
        };
        private View.OnClickListener favoriteListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (selectedStation == null)
                {
                    Toast.makeText(getActivity(), "請選擇車站", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Stores the station through FavoriteStorage and confirms with a dialog, without
                // touching the last-used preference keys.
                FavoriteStorage.saveStation(getContext(), selectedStation);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("已新增收藏的車站");
                builder.setMessage(selectedStation.getCleanName());
                builder.setPositiveButton("確定", null);
                builder.show();
            }
        };
        /**
         * Writes the keys onCreateView reads back. The caller must have checked selectedStation
         * for null, and Integer.parseInt throws NumberFormatException for a code that is not a
         * decimal integer.
         */
        private void saveQuery()
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("querySta", selectedStation.getCleanName());
            editor.putInt("queryStaCode", Integer.parseInt(selectedStation.code));
            editor.putString("queryStaNCode", selectedStation.newCode);
            editor.apply();
        }
    }

    /**
     * Fare page: collects stations, ticket kind, train kind, ticket subtype and count. Its query
     * button only checks that both stations are chosen, then shows a notice.
     */
    public static class PriceQueryFragment extends Fragment
    {
        private Button startButton, endButton, trainTypeButton, ticketTypeButton, ticketNum1Button, ticketNum2Button, priceQueryButton;
        Station startStation, endStation;
        /**
         * ticketType holds one of the codes 1, 11 or 12 set by ticketTypeListener; trainType and
         * ticketNum1 hold row indexes; ticketNum2 holds the row index plus one.
         */
        private int ticketType = 1, trainType = 0, ticketNum1 = 0, ticketNum2 = 1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.fragment_price_query, container, false);
            ticketTypeButton = (Button) view.findViewById(R.id.btnTicketType);
            ticketTypeButton.setOnClickListener(ticketTypeListener);
            startButton = (Button) view.findViewById(R.id.btnStartP);
            startButton.setOnClickListener(startListener);
            endButton = (Button) view.findViewById(R.id.btnEndP);
            endButton.setOnClickListener(endListener);
            trainTypeButton = (Button) view.findViewById(R.id.btnTrainType);
            trainTypeButton.setOnClickListener(trainTypeListener);
            ticketNum1Button = (Button) view.findViewById(R.id.btnTicketNum1);
            ticketNum1Button.setOnClickListener(ticketNum1Listener);
            ticketNum2Button = (Button) view.findViewById(R.id.btnTicketNum2);
            ticketNum2Button.setOnClickListener(ticketNum2Listener);
            priceQueryButton = (Button) view.findViewById(R.id.btnPriceQuery);
            priceQueryButton.setOnClickListener(priceQueryListener);
            return view;
        }

        private View.OnClickListener startListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("選取起站區域");
                builder.setItems(regions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int i)
                    {
                        // Same first-match search as on the other pages; j becomes stations.size()
                        // when the region's name matches no station.
                        int j = 0;
                        for (; j < stations.size(); j++)
                        {
                            if (stations.get(j).getCleanName().equals(stationsOfRegions[i]))
                            {
                                break;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("選取起站");
                        builder.setItems(stationNames, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // which indexes stations directly because the dialog lists every
                                // element of stationNames.
                                startStation = stations.get(which);
                                startButton.setText(startStation.getCleanName());
                            }
                        });
                        AlertDialog dialog1 = builder.show();
                        dialog1.getListView().setSelection(j);
                    }
                });
                builder.show();
            }
        };
        /**
         * Same two-step pick as startListener, but it writes endStation and endButton.
         */
        private View.OnClickListener endListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("選取到達區域");
                builder.setItems(regions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, final int i)
                    {
                        int j = 0;
                        for (; j < stations.size(); j++)
                        {
                            if (stations.get(j).getCleanName().equals(stationsOfRegions[i]))
                            {
                                break;
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("選取到達站");
                        builder.setItems(stationNames, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                endStation = stations.get(which);
                                endButton.setText(endStation.getCleanName());
                            }
                        });
                        AlertDialog dialog1 = builder.show();
                        dialog1.getListView().setSelection(j);
                    }
                });
                builder.show();
            }
        };
        private View.OnClickListener ticketTypeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String[] types = getResources().getStringArray(R.array.selectTicketType);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("請選取票種");
                builder.setItems(types, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Rows 0, 1 and 2 map to codes 1, 11 and 12. Any further row leaves the
                        // previous code in place, while the button text still changes.
                        switch (which)
                        {
                            case 0:
                                ticketType = 1;
                                break;
                            case 1:
                                ticketType = 11;
                                break;
                            case 2:
                                ticketType = 12;
                                break;
                        }
                        ticketTypeButton.setText(types[which]);
                    }
                });
                builder.show();
            }
        };
        private View.OnClickListener trainTypeListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String[] types = getResources().getStringArray(R.array.selectTrainType);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("請選取車種");
                builder.setItems(types, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Stores the plain row index of R.array.selectTrainType.
                        trainType = which;
                        trainTypeButton.setText(types[which]);
                    }
                });
                builder.show();
            }
        };
        private View.OnClickListener ticketNum1Listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String[] types = getResources().getStringArray(R.array.selectTicketNum1);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("請選取車票種類");
                builder.setItems(types, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Stores the plain row index of R.array.selectTicketNum1.
                        ticketNum1 = which;
                        ticketNum1Button.setText(types[which]);
                    }
                });
                builder.show();
            }
        };
        private View.OnClickListener ticketNum2Listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String[] types = getResources().getStringArray(R.array.selectTicketNum2);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("請選取車票數量");
                builder.setItems(types, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Stored as one above the row index, so the first row gives 1.
                        ticketNum2 = which + 1;
                        ticketNum2Button.setText(types[which]);
                    }
                });
                builder.show();
            }
        };
        private View.OnClickListener priceQueryListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both stations must be chosen before the notice is shown; otherwise only a toast
                // appears.
                if (startStation == null || endStation == null)
                {
                    Toast.makeText(getActivity(), "請選擇起迄車站", Toast.LENGTH_SHORT).show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("功能調整中");
                builder.setMessage("因台鐵網站改版，票價查詢功能調整中，將於之後改版重新推出，現階段您可直接使用查詢列車時刻即可取得票價資訊");
                // Not cancelable, so the notice stays until its button is pressed.
                builder.setCancelable(false);
                builder.setPositiveButton("確定", null);
                builder.show();
            }
        };
    }

    /**
     * Pads 0..9 with a leading zero, e.g. 7 gives "07" while 12 stays "12"; used for month and day
     * text on the pages.
     */
    private static String twoDigits(int n)
    {
        return (n < 10) ? "0" + Integer.toString(n) : Integer.toString(n);
    }

    /**
     * Runs on every start, so returning from a launched query screen records another screen view
     * under the same screen name.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Tracker tracker = ((MyApplication) getApplication()).getTracker();
        tracker.setScreenName("台鐵單元");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
