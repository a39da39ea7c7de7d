/*
 * Shows the bus routes of one region in a list and narrows it with an on-screen keyboard, where
 * each key press rebuilds a query string and reloads the list. launch passes the region code in
 * the intent, and onCreate uses it to pick a keyboard layout and its region-specific buttons, then
 * loads every route of that region from RouteDatabase. The listeners share the searchText and
 * routes fields. searchRoutes runs each query, refills routes in place and tells the adapter to
 * redraw. For region 0, a chosen city further filters the results, using backupRoutes to hold the
 * unfiltered set.
 */
package tw.valnolix.bus.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.valnolix.tratime.R;
import com.valnolix.tratime.activity.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;

import tw.valnolix.bus.adapter.RouteListAdapter;
import tw.valnolix.bus.data.CitySettings;
import tw.valnolix.bus.data.RouteDatabase;
import tw.valnolix.bus.model.Route;

public class RouteList extends InterstitialBaseActivity {
    /**
     * Region code from the "REGION" extra. It selects the keyboard, the analytics screen name, the
     * database rows and the options menu.
     */
    private int region;
    /**
     * Unfiltered copy of the last result for region 0. It stays null until a city filter or a
     * filtered search first needs it.
     */
    private ArrayList<Route> backupRoutes;
    /**
     * Backing list of the adapter. It is only cleared and refilled, never reassigned, so the list
     * given to the adapter in onCreate stays the one that is edited.
     */
    private ArrayList<Route> routes;
    private RouteListAdapter routeAdapter;
    /**
     * Text typed so far. The digit keys append to it, and the group buttons replace or clear it.
     * It must be non-null, because keyboardClickListener calls contains and += on it.
     */
    private String searchText;
    /**
     * City name picked from the region 0 filter bar. It is null until the first pick.
     */
    private String filterCity;

    public RouteList() {
        // Created here rather than in onCreate, so the same instance exists before the adapter is
        // built around it.
        routes = new ArrayList<>();
    }

    /**
     * Starts this screen for a region. The "ShowInterstitial" flag is only stored in the intent
     * here.
     */
    public static void launch(Context context, int region, boolean showInterstitial) {
        Intent intent = new Intent(context, RouteList.class);
        intent.putExtra("REGION", region);
        intent.putExtra("ShowInterstitial", showInterstitial);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_list);

        Intent intent = getIntent();
        // A missing extra falls back to region 1, which gets the keyboard_layout_tp keyboard.
        region = intent.getIntExtra("REGION", 1);
        searchText = "";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        // Each known region inflates its own keyboard into the keyboard frame. Region 10 gets a
        // layout but no extra button setup, and other codes get no keyboard at all.
        if (region == 1) {
            LayoutInflater inflater = getLayoutInflater();
            final View keyboard = inflater.inflate(R.layout.keyboard_layout_tp, null);
            FrameLayout keyboardFrame = (FrameLayout) findViewById(R.id.keyboard);
            keyboardFrame.addView(keyboard);
            setupTaipeiButtons();
        } else if (region == 3) {
            LayoutInflater inflater = getLayoutInflater();
            final View keyboard = inflater.inflate(R.layout.keyboard_layout_ty, null);
            FrameLayout keyboardFrame = (FrameLayout) findViewById(R.id.keyboard);
            keyboardFrame.addView(keyboard);
            setupTaoyuanButtons();
        } else if (region == 5) {
            LayoutInflater inflater = getLayoutInflater();
            final View keyboard = inflater.inflate(R.layout.keyboard_layout_tc, null);
            FrameLayout keyboardFrame = (FrameLayout) findViewById(R.id.keyboard);
            keyboardFrame.addView(keyboard);
            setupTaichungButtons();
        } else if (region == 7) {
            LayoutInflater inflater = getLayoutInflater();
            final View keyboard = inflater.inflate(R.layout.keyboard_layout_tn, null);
            FrameLayout keyboardFrame = (FrameLayout) findViewById(R.id.keyboard);
            keyboardFrame.addView(keyboard);
            setupTainanButtons();
        } else if (region == 8) {
            LayoutInflater inflater = getLayoutInflater();
            final View keyboard = inflater.inflate(R.layout.keyboard_layout_kh, null);
            FrameLayout keyboardFrame = (FrameLayout) findViewById(R.id.keyboard);
            keyboardFrame.addView(keyboard);
            setupKaohsiungButtons();
        } else if (region == 10) {
            LayoutInflater inflater = getLayoutInflater();
            final View keyboard = inflater.inflate(R.layout.keyboard_layout_hw, null);
            FrameLayout keyboardFrame = (FrameLayout) findViewById(R.id.keyboard);
            keyboardFrame.addView(keyboard);
        } else if (region == 0) {
            LayoutInflater inflater = getLayoutInflater();
            View keyboard = inflater.inflate(R.layout.keyboard_layout_other, null);
            FrameLayout keyboardFrame = (FrameLayout) findViewById(R.id.keyboard);
            keyboardFrame.addView(keyboard);
            setupOtherButtons();
        }

        // These lookups run after the keyboard view has been added to the frame, so buttons that
        // come from the inflated layout can be found.
        findViewById(R.id.btn1).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn2).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn3).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn4).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn5).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn6).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn7).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn8).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn9).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btn0).setOnClickListener(keyboardClickListener);
        findViewById(R.id.btnClear).setOnClickListener(functionClickListener);
        Button btnShowKeyboard = (Button) findViewById(R.id.btnShowKeyboard);
        // The reverse of scrollListener: it brings the keyboard back and hides this button.
        btnShowKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.keyboard).setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
            }
        });

        RouteDatabase db = new RouteDatabase(this);
        // A null query asks for the region's routes without a search term.
        ArrayList<Route> found = db.getRoutes(region, null);
        db.close();

        // On a null result the list stays empty. Setting "currentRouteDB" to 0 in the default
        // preferences marks the route database for reset, as the toast tells the user.
        if (found != null) {
            routes.clear();
            routes.addAll(found);
        } else {
            Toast.makeText(this, "無法取得路線列表\n已為您重設資料庫，請重新啟動程式", Toast.LENGTH_LONG).show();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("currentRouteDB", 0);
            editor.commit();
        }

        routeAdapter = new RouteListAdapter(this, routes, region);
        ListView listView = (ListView) findViewById(R.id.listRoutes);
        listView.setAdapter(routeAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Tracker mTracker;
        mTracker = ((MyApplication) getApplication()).getTracker();

        // With homeScreen 0, the screen name follows the region. Any other value reports this list
        // as the main screen.
        int homeScreen = CitySettings.getHomeScreen(this);
        if (homeScreen == 0) {
            if (region == 1)
                mTracker.setScreenName("台北路線列表");
            else if (region == 3)
                mTracker.setScreenName("桃園路線列表");
            else if (region == 5)
                mTracker.setScreenName("台中路線列表");
            else if (region == 7)
                mTracker.setScreenName("台南路線列表");
            else if (region == 8)
                mTracker.setScreenName("高雄路線列表");
            else if (region == 10)
                mTracker.setScreenName("客運路線列表");
        } else {
            mTracker.setScreenName("主畫面(路線列表)");
        }
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    void setupTaipeiButtons() {
        findViewById(R.id.btnRed).setOnClickListener(functionClickListener);
        findViewById(R.id.btnOrange).setOnClickListener(functionClickListener);
        findViewById(R.id.btnBlue).setOnClickListener(functionClickListener);
        findViewById(R.id.btnBrown).setOnClickListener(functionClickListener);
        findViewById(R.id.btnGreen).setOnClickListener(functionClickListener);
        findViewById(R.id.btnF).setOnClickListener(functionClickListener);
        // Sets searchText to the two-pattern string, so keyboardClickListener notices "小巴" in it
        // and adds later digits to both patterns.
        findViewById(R.id.btnSmall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search text is spliced into a LIKE clause, so it also matches the citizen minibus routes
                searchText = "小%' OR name LIKE '市民小巴";
                searchRoutes(searchText);
                setTitle("搜尋：小");
            }
        });
        findViewById(R.id.btnMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A raw clause fragment that also matches "幹線" in the od column. searchText is not
                // set here.
                searchRoutes("%幹線%' OR od LIKE '%幹線");
                setTitle("搜尋：幹線");
            }
        });

        findViewById(R.id.btnMore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(RouteList.this);
                builder.setTitle("更多");
                // The dialog entries come from R.array.TaipeiMore. Three labels have special
                // queries; every other label becomes a suffix match, as "%" plus the label.
                final CharSequence[] items = getResources().getStringArray(R.array.TaipeiMore);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (items[which].equals("其他")) {
                            searchText = "";
                            // searchText is cleared so that the next digit starts a new search,
                            // while the query itself is a clause that adds a condition on
                            // searchKey.
                            searchRoutes("%' AND searchKey LIKE '%O");
                            setTitle("搜尋：其他");
                        } else if (items[which].equals("跳蛙")) {
                            searchText = "";
                            searchRoutes("%跳蛙%' OR od LIKE '%跳蛙");
                            setTitle("搜尋：跳蛙");
                        } else if (items[which].equals("F")) {
                            // "F" is kept in searchText, so a following digit 1 searches "F1".
                            searchText = "F";
                            searchRoutes(searchText);
                            setTitle("搜尋：F");
                        } else {
                            searchText = "";
                            searchRoutes("%" + items[which]);
                            setTitle("搜尋：" + items[which]);
                        }
                    }
                });
                builder.show();
            }
        });
    }

    void setupTaoyuanButtons() {
        findViewById(R.id.btnL).setOnClickListener(functionClickListener);
    }

    void setupTaichungButtons() {
        findViewById(R.id.btnBusLane).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchText = "";
                // As the fragment reads, it matches names containing "專用道", or names that start
                // with 30 other than exactly 30. For example, route 300 is matched, and route 30
                // is not.
                searchRoutes("%專用道%' OR name <> '30' AND name LIKE'30%");
                setTitle("搜尋：台灣大道專用道");
            }
        });
    }

    void setupTainanButtons() {
        findViewById(R.id.btnRed).setOnClickListener(functionClickListener);
        findViewById(R.id.btnOrange).setOnClickListener(functionClickListener);
        findViewById(R.id.btnBlue).setOnClickListener(functionClickListener);
        findViewById(R.id.btnBrown).setOnClickListener(functionClickListener);
        findViewById(R.id.btnGreen).setOnClickListener(functionClickListener);
        findViewById(R.id.btnYellow).setOnClickListener(functionClickListener);
        findViewById(R.id.btnHSR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search key for this button is "H", while the title shows the button's
                // meaning.
                searchText = "H";
                searchRoutes(searchText);
                setTitle("搜尋：高鐵");
            }
        });
    }

    void setupKaohsiungButtons() {
        // Listener shared by the main, other and express buttons, which branches on the view id.
        // Only "E" for express is kept in searchText for digits to extend.
        final View.OnClickListener groupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchText = "";
                int id = view.getId();
                if (id == R.id.btnMain) {
                    searchRoutes("%幹線%' OR od LIKE '%幹線");
                    setTitle("搜尋：幹線");
                } else if (id == R.id.btnOther) {
                    searchRoutes("%' AND searchKey LIKE '%O");
                    setTitle("搜尋：其他");
                } else if (id == R.id.btnExpress) {
                    searchText = "E";
                    searchRoutes(searchText);
                    setTitle("搜尋：快線");
                } else {
                    searchText = ((Button) view).getText().toString();
                    searchRoutes(searchText);
                    setTitle("搜尋：" + searchText);
                }
            }
        };

        Button main, other, express, joy, red, yellow, orange, green;
        main = (Button) findViewById(R.id.btnMain);
        other = (Button) findViewById(R.id.btnOther);
        express = (Button) findViewById(R.id.btnExpress);
        joy = (Button) findViewById(R.id.btnJOY);
        red = (Button) findViewById(R.id.btnRed);
        orange = (Button) findViewById(R.id.btnOrange);
        yellow = (Button) findViewById(R.id.btnYellow);
        green = (Button) findViewById(R.id.btnGreen);

        // The colour and JOY buttons go through functionClickListener, so their label text becomes
        // the search text.
        red.setOnClickListener(functionClickListener);
        orange.setOnClickListener(functionClickListener);
        yellow.setOnClickListener(functionClickListener);
        green.setOnClickListener(functionClickListener);
        joy.setOnClickListener(functionClickListener);
        main.setOnClickListener(groupClickListener);
        other.setOnClickListener(groupClickListener);
        express.setOnClickListener(groupClickListener);
    }

    void setupOtherButtons() {
        // Adds one filter button per entry of otherRegionCityList to cityFilterList.
        final String[] cities = getResources().getStringArray(R.array.otherRegionCityList);
        final ViewGroup cityFilterList = (ViewGroup) findViewById(R.id.cityFilterList);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Converts a 5 dp margin to pixels. For example, at a display density of 2.0 this gives 10
        // px on every side.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        params.setMargins(px, px, px, px);
        for (String city : cities) {
            Button btn = (Button) getLayoutInflater().inflate(R.layout.button_city_filter, null);
            // Before Lollipop, the button gets a flat colorPrimary background from the theme,
            // falling back to colour 0 if the attribute is absent. From Lollipop on, it uses the
            // city_filter_button drawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                TypedValue t = new TypedValue();
                int[] attribute = new int[]{R.attr.colorPrimary};
                TypedArray array = obtainStyledAttributes(t.data, attribute);
                int color = array.getColor(0, 0);
                array.recycle();
                btn.setBackgroundColor(color);
            }else
                btn.setBackground(getDrawable(R.drawable.city_filter_button));
            btn.setText(city);
            // The button text doubles as the filter key, compared against Route.city.
            btn.setOnClickListener(cityFilterClickListener);
            cityFilterList.addView(btn, params);
        }
    }

    /**
     * Reloads routes for the current region with the given query and redraws the list. If the
     * database returns null, the previous routes remain but the adapter is still notified.
     */
    protected void searchRoutes(String query) {
        RouteDatabase db = new RouteDatabase(this);
        ArrayList<Route> found = db.getRoutes(region, query);
        db.close();
        if (found != null) {
            routes.clear();
            routes.addAll(found);
        }
        // backupRoutes keeps the full unfiltered result so that a different city button can filter
        // again without a new query. filterCity is never reset, so once a city is picked every
        // later search, including clear, stays limited to that city.
        if (region == 0 && filterCity != null) {
            if (backupRoutes == null) {
                backupRoutes = new ArrayList<>();
            } else {
                backupRoutes.clear();
            }
            // The backup is refreshed from this query's full result before filtering, so later
            // city picks filter the current search, not an older one.
            backupRoutes.addAll(routes);
            Iterator<Route> it = routes.iterator();
            while (it.hasNext()) {
                Route r = it.next();
                // The iterator's remove is used so that the list can shrink while it is being
                // walked.
                if (!r.city.equals(filterCity)) it.remove();
            }
        }
        routeAdapter.notifyDataSetChanged();
    }

    /**
     * Applies the tapped city to the current results. On the first pick the current list becomes
     * the backup. On later picks the list is first restored from the backup, so switching cities
     * works. For example, with 10 routes of which 3 are in city A and 2 in city B, picking A shows
     * 3, then picking B restores all 10 and keeps B's 2.
     */
    View.OnClickListener cityFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            filterCity = ((Button) v).getText().toString();
            if (backupRoutes == null) {
                backupRoutes = new ArrayList<>();
                backupRoutes.addAll(routes);
            } else {
                routes.clear();
                routes.addAll(backupRoutes);
            }
            Iterator<Route> it = routes.iterator();
            while (it.hasNext()) {
                Route r = it.next();
                if (!r.city.equals(filterCity)) it.remove();
            }
            routeAdapter.notifyDataSetChanged();
        }
    };
    protected View.OnClickListener keyboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (searchText.contains("小巴")) {
                // Minibus search: the digit goes into both LIKE patterns
                String s = ((Button) v).getText().toString();
                // For example, after the minibus button, digit 1 turns the text into "小1%' OR name
                // LIKE '市民小巴1", and a later 2 yields "小12%' ... '市民小巴12". Only the first pattern
                // has a "%", so only it grows at the front of the wildcard.
                searchText = searchText.replace("%", s + "%");
                searchText += s;
                searchRoutes(searchText);
                // The title keeps its current text and just gains the digit, because searchText
                // here is a query string, not display text.
                setTitle(getTitle() + s);
            } else {
                // Plain case: for example, after a button labelled "L", digit 5 searches "L5".
                searchText += ((Button) v).getText().toString();
                searchRoutes(searchText);
                setTitle("搜尋：" + searchText);
            }
        }
    };

    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            View keyboard;
            keyboard = findViewById(R.id.keyboard);
            // Only a finger-driven scroll hides the keyboard. Flings and idle states leave it as
            // it is, and btnShowKeyboard is shown so the keyboard can be restored.
            if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                keyboard.setVisibility(View.GONE);
                findViewById(R.id.btnShowKeyboard).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    protected View.OnClickListener functionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets the typed text first, so clear leaves it empty and a group button's label
            // replaces it instead of appending.
            searchText = "";
            if (v.getId() == R.id.btnClear) {
                // An empty query reloads the region's list. For region 0, the last city filter is
                // still applied by searchRoutes.
                searchRoutes("");
                setTitle(getString(R.string.label_route_list));
            } else {
                searchText = ((Button) v).getText().toString();
                searchRoutes(searchText);
                setTitle("搜尋：" + searchText);
            }
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // The position indexes routes directly, which matches the adapter because both share
            // that list.
            Route route = routes.get(position);
            // Region 10 routes open RouteQueryHW; every other region opens RouteQuery.
            if (route.region == 10)
                RouteQueryHW.start(RouteList.this, route);
            else
                RouteQuery.start(RouteList.this, route);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int homeScreen = CitySettings.getHomeScreen(this);
        // The Taichung price menu is added only when homeScreen is 0 and the region is 5.
        if (homeScreen == 0 && region == 5) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_route_list_tc, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the price query item. Every other item, including the home/up arrow, is left to
        // the superclass.
        if (item.getItemId() == R.id.btnTCPriceQuery) {
            TaichungPrice.launch(this, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
