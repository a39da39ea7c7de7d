/*
 * Lets the user look up bus fares for one route from one boarding stop. Three spinners narrow the
 * choice in turn. The group spinner filters the route list by leading digit. A route choice starts
 * a StopFetcher thread that scrapes the route's stop names. A stop choice starts a PriceFetcher
 * thread that scrapes two cash fare arrays and derives card fares for the other stops. Each thread
 * posts its result to the UI thread, which applies it only if that thread is still the one held in
 * stopFetcher or priceFetcher.
 */
package tw.valnolix.bus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.valnolix.tratime.R;
import com.valnolix.tratime.util.AnalyticsHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import tw.valnolix.bus.adapter.TaichungPriceAdapter;
import tw.valnolix.bus.data.RouteDatabase;

public class TaichungPrice extends InterstitialBaseActivity {

    /**
     * Every route loaded from RouteDatabase, each a map with at least RouteName and PriceCode;
     * null if the database read failed.
     */
    ArrayList<HashMap<String, String>> allRoutes = new ArrayList<>();
    /**
     * Written on the UI thread for the latest StopFetcher, and later read by PriceFetcher to label
     * rows. Its order must match the order of the fare table.
     */
    ArrayList<String> stopNames = new ArrayList<>();
    /**
     * The most recently started stop fetch; its UI callback compares itself against this field to
     * decide whether its result is still wanted.
     */
    StopFetcher stopFetcher;
    /**
     * Backs routeAdapter, so it is changed in place; index 0 always holds the prompt entry, so
     * route entries are shifted by one against filteredRoutes.
     */
    ArrayList<String> routeNames = new ArrayList<>();
    ArrayAdapter<String> routeAdapter;
    /**
     * Backs stopAdapter: the prompt at index 0, then the stop names, so stopItems.get(p) equals
     * stopNames.get(p - 1).
     */
    ArrayList<String> stopItems = new ArrayList<>();
    ArrayAdapter<String> stopAdapter;
    /**
     * The routes currently offered, in the same order as routeNames after its prompt entry;
     * position p in the route spinner maps to filteredRoutes.get(p - 1).
     */
    ArrayList<HashMap<String, String>> filteredRoutes;
    ArrayList<HashMap<String, String>> priceRows = new ArrayList<>();
    /**
     * Set to null whenever the group or route changes, so that a fare fetch still running fails
     * the identity check in its callback and its rows are dropped.
     */
    PriceFetcher priceFetcher;
    String priceCode;
    String routeName;
    String stopName;
    TaichungPriceAdapter priceAdapter;
    ProgressDialog progressDialog;
    Spinner routeSpinner;
    Spinner stopSpinner;
    AdView adView;

    /**
     * The flag set here is read by InterstitialBaseActivity.onCreate to decide whether to load the
     * interstitial.
     */
    public static void launch(Context context, boolean showInterstitial) {
        Intent intent = new Intent(context, TaichungPrice.class);
        intent.putExtra("ShowInterstitial", showInterstitial);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taichung_price);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //Title
        setTitle("台中票價查詢");

        Spinner groupSpinner = (Spinner) findViewById(R.id.routeGroupSpinner);
        // Index 0 is the show-all entry and indices 1 to 9 label the digit prefixes; the selected
        // index doubles as the digit the group listener filters on.
        String[] groupArray = new String[10];
        groupArray[0] = "篩選路線：全部顯示";
        for (int i = 1; i < groupArray.length; i++) {
            groupArray[i] = i + "字頭";
        }
        ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, groupArray);
        groupSpinner.setOnItemSelectedListener(groupSelectedListener);
        groupSpinner.setAdapter(groupAdapter);

        routeSpinner = (Spinner) findViewById(R.id.routeSpinner);
        routeAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, routeNames);
        routeSpinner.setOnItemSelectedListener(routeSelectedListener);
        routeSpinner.setAdapter(routeAdapter);

        stopSpinner = (Spinner) findViewById(R.id.stopSpinner);
        stopItems.add("請選擇上車站牌");
        stopAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_dropdown_item, stopItems);
        stopSpinner.setOnItemSelectedListener(stopSelectedListener);
        stopSpinner.setAdapter(stopAdapter);
        // Stays disabled until a route is picked, because stop positions mean nothing without a
        // loaded stop list.
        stopSpinner.setEnabled(false);

        ListView listView = (ListView) findViewById(R.id.listPriceInfo);
        // The adapter is given priceRows itself, so fetched rows must be copied into this list
        // rather than replacing it.
        priceAdapter = new TaichungPriceAdapter(this, priceRows);
        listView.setAdapter(priceAdapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("查詢中，請稍候...");
        // Back cannot dismiss the dialog; only the cancel button does. Cancelling does not stop
        // the thread, so its result is still applied if it remains current.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
            }
        });

        RouteDatabase database = new RouteDatabase(this);
        allRoutes = database.getRouteList();
        database.close();

        // When the load fails the route list stays empty and filteredRoutes stays null, so the
        // route spinner offers nothing to select.
        if (allRoutes != null) {
            routeNames.add("請選擇乘車路線");
            for (int i = 0; i < allRoutes.size(); i++) {
                routeNames.add(allRoutes.get(i).get("RouteName"));
            }
            filteredRoutes = allRoutes;
            routeAdapter.notifyDataSetChanged();
        } else {
            Toast.makeText(this, "發生錯誤，無法從資料庫取得路線資訊", Toast.LENGTH_LONG).show();
        }
        //Ads
        adView = new AdView(this);
        // The smart banner is created in code and added to the ADView container rather than
        // declared in the layout.
        adView.setAdUnitId(getString(R.string.ad_key_banner_ad));
        adView.setAdSize(AdSize.SMART_BANNER);
        ViewGroup adContainer = (ViewGroup) findViewById(R.id.ADView);
        adContainer.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.trackScreen(this, "台中票價查詢");
    }

    @Override
    protected void onDestroy() {
        // Dismisses any open progress dialog and releases the banner before the activity goes
        // away.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Rebuilds the route list for the chosen group and resets everything below it: stop list, stop
     * spinner and fare rows.
     */
    AdapterView.OnItemSelectedListener groupSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            //清除以下資訊
            priceFetcher = null;
            priceRows.clear();
            priceAdapter.notifyDataSetChanged();
            routeNames.clear();
            routeNames.add("請選擇乘車路線");
            routeSpinner.setSelection(0);

            stopItems.clear();
            stopItems.add("請選擇上車站牌");
            stopSpinner.setSelection(0);
            stopSpinner.setEnabled(false);
            stopAdapter.notifyDataSetChanged();

            if (allRoutes != null) {
                // With the prefix test, picking 1 keeps every name starting with the digit 1, such
                // as 1, 12 and 100.
                if (position == 0) {
                    for (int i = 0; i < allRoutes.size(); i++) {
                        routeNames.add(allRoutes.get(i).get("RouteName"));
                    }
                    filteredRoutes = allRoutes;
                } else {
                    // A fresh list is built here so that allRoutes itself is never trimmed by the
                    // filter.
                    filteredRoutes = new ArrayList<>();
                    for (int i = 0; i < allRoutes.size(); i++) {
                        String name = allRoutes.get(i).get("RouteName");
                        if (name.startsWith(Integer.toString(position))) {
                            routeNames.add(name);
                            filteredRoutes.add(allRoutes.get(i));
                        }
                    }
                }
            } else {
                Toast.makeText(TaichungPrice.this, "發生錯誤，無法從資料庫取得路線資訊", Toast.LENGTH_LONG).show();
            }
            routeAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener routeSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the prompt, so selecting it starts no fetch.
            if (position > 0) {
                //清除以下資訊
                priceFetcher = null;
                priceRows.clear();
                priceAdapter.notifyDataSetChanged();
                stopItems.clear();
                stopItems.add("請選擇上車站牌");
                stopAdapter.notifyDataSetChanged();
                stopSpinner.setSelection(0);
                // Enabled before any stops arrive; until then the spinner holds only the prompt.
                stopSpinner.setEnabled(true);

                // The position is shifted by one because routeNames has the prompt at 0 and
                // filteredRoutes does not.
                priceCode = filteredRoutes.get(position - 1).get("PriceCode");
                progressDialog.show();
                routeName = filteredRoutes.get(position - 1).get("RouteName");
                // Only the text before the first space is kept for analytics; a name such as 300 A
                // is logged as 300.
                if (routeName.contains(" ")) {
                    routeName = routeName.substring(0, routeName.indexOf(" "));
                }
                AnalyticsHelper.trackEvent(TaichungPrice.this, "台中票價", "查詢路線", routeName);
                // Replacing stopFetcher before start makes callbacks from any earlier stop fetch
                // return without touching the lists.
                stopFetcher = new StopFetcher(priceCode);
                stopFetcher.start();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener stopSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position > 0) {
                progressDialog.show();
                // The same stop is also stopNames.get(position - 1), the index passed on below.
                stopName = stopItems.get(position);
                String label = routeName + "/" + stopName;
                AnalyticsHelper.trackEvent(TaichungPrice.this, "台中票價", "查詢站牌", label);
                // The boarding stop's 0-based index in stopNames selects the fare columns.
                priceFetcher = new PriceFetcher(priceCode, position - 1);
                priceFetcher.start();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Downloads the stop page for one price code and parses the stop names, which it hands to the
     * UI thread.
     */
    class StopFetcher extends Thread {

        String priceCode;

        StopFetcher(String priceCode) {
            this.priceCode = priceCode;
        }

        @Override
        public void run() {
            try {
                // 2 * 60 * 1000 = 120000 ms, used for both the connect and read timeouts.
                int timeout = 2 * 60 * 1000;
                URL url = new URL("https://www.traffic.taichung.gov.tw/bus_price/showBusprice.inc.asp?m2=163&id=" + priceCode);
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setDoOutput(true);
                httpCon.setReadTimeout(timeout);
                httpCon.setConnectTimeout(timeout);
                InputStreamReader isr = new InputStreamReader(httpCon.getInputStream());
                BufferedReader reader = new BufferedReader(isr);
                // Lines are joined without separators, so the parser sees one continuous string.
                String html = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    html += line;
                }
                reader.close();
                final ArrayList<String> names = new ArrayList<>();
                // If DEST is absent, indexOf returns -1, which Java treats as searching from the
                // start.
                int index = html.indexOf("DEST");
                while (html.indexOf("<option>", index) != -1) {
                    // Adding 8 skips the length of the option tag, so the name starts right after
                    // it.
                    index = html.indexOf("<option>", index) + 8;
                    // The name runs up to the next closing tag; a missing one makes substring
                    // throw, which lands in the catch below.
                    String value = html.substring(index, html.indexOf("</", index));
                    names.add(value);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A fetch for a route chosen before the latest one leaves the lists alone.
                        if (stopFetcher != StopFetcher.this)
                            return;
                        // Both lists are changed in place because stopAdapter wraps stopItems and
                        // PriceFetcher reads stopNames by index.
                        stopNames.clear();
                        stopNames.addAll(names);
                        progressDialog.dismiss();
                        stopItems.addAll(names);
                        stopAdapter.notifyDataSetChanged();
                    }
                });
            } catch (Exception e) {
                // Any failure, from network to parsing, ends here: the dialog is closed and a
                // toast shown even if this fetch is no longer current.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(TaichungPrice.this,
                                "發生錯誤，無法取得站牌資訊\n請檢查網路狀態或稍後再試",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
                AnalyticsHelper.trackEvent(TaichungPrice.this, "台中票價", "查詢路線失敗", routeName);
            }
        }
    }

    /**
     * Fetches the fare table for one route and builds one row per stop, relative to the boarding
     * stop at index boardingIndex.
     */
    class PriceFetcher extends Thread {

        String priceCode;
        /**
         * Index of the boarding stop in stopNames; a stop spinner position p gives p - 1.
         */
        int boardingIndex;

        PriceFetcher(String priceCode, int boardingIndex) {
            this.priceCode = priceCode;
            this.boardingIndex = boardingIndex;
        }

        @Override
        public void run() {
            try {
                int timeout = 2 * 60 * 1000;
                URL url = new URL("https://www.traffic.taichung.gov.tw/bus_price/index-js.asp?Parser=99,7,163,52,,," + priceCode);
                HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
                httpCon.setDoOutput(true);
                httpCon.setReadTimeout(timeout);
                httpCon.setConnectTimeout(timeout);
                InputStreamReader isr = new InputStreamReader(httpCon.getInputStream());
                BufferedReader reader = new BufferedReader(isr);
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                reader.close();
                String html = builder.toString();

                // Adding 6 skips Array and its opening parenthesis; the comma-separated text up to
                // the closing parenthesis is the adult cash fare table.
                int index1 = html.indexOf("Array") + 6;
                int index2 = html.indexOf(")", index1);
                String[] coinPriceAdult = html.substring(index1, index2).split(",");

                // The search resumes after the first array, so the second Array match is taken as
                // the half cash fare table, in the same layout.
                index1 = html.indexOf("Array", index1) + 6;
                index2 = html.indexOf(")", index1);
                String[] coinPriceHalf = html.substring(index1, index2).split(",");

                // Rows are built off the UI thread in a local list and only copied into priceRows
                // on the UI thread.
                final ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                // count = 1 + 2 + ... + (boardingIndex - 1) = boardingIndex * (boardingIndex - 1) / 2.
                // For boardingIndex = 3, count = 3.
                int count = 0;
                for (int i = 1; i < boardingIndex; i++) {
                    count += i;
                }
                // The first loop reads the `boardingIndex` consecutive entries starting at count, one
                // for each stop before the boarding stop. For boardingIndex = 3, that is indices 3, 4
                // and 5 for stops 0, 1 and 2.
                int startIndex = count;
                int stopIndex = count + boardingIndex;
                int k = 1;
                int i = startIndex;
                for (; i < stopIndex; i++) {
                    HashMap<String, String> row = new HashMap<>();
                    // k - 1 runs from 0 to boardingIndex - 1, giving the stop each fare belongs
                    // to.
                    row.put("StopName", stopNames.get(k - 1));
                    rows.add(row);

                    row.put("CoinAdult", coinPriceAdult[i]);
                    row.put("CoinHalf", coinPriceHalf[i]);

                    // A fare that is not a plain integer throws NumberFormatException, which is
                    // caught below and shown as the fare error.
                    int adultCardFare = Integer.valueOf(coinPriceAdult[i]);
                    int halfCardFare = Integer.valueOf(coinPriceHalf[i]);

                    //由現金票價換算刷卡票價
                    if(adultCardFare >= 86)
                        adultCardFare = 60;
                    else
                        adultCardFare -= 26;
                    // Adult card fare is the cash fare minus 26, capped at 60 from 86 up and
                    // floored at 0: 40 gives 14, 20 gives 0, 100 gives 60.
                    if(adultCardFare < 0)
                        adultCardFare = 0;
                    if(halfCardFare >= 43)
                        halfCardFare = 30;
                    else
                        halfCardFare -= 13;
                    // Half card fare follows the same rule with 13 and 30: 20 gives 7, 10 gives 0,
                    // and from 43 up it is 30.
                    if(halfCardFare < 0)
                        halfCardFare = 0;

                    row.put("CardAdult", Integer.toString(adultCardFare));
                    row.put("CardHalf", Integer.toString(halfCardFare));
                    k = k + 1;
                }
                // The stop at index boardingIndex itself gets no row, because the second loop starts
                // at boardingIndex + 1. For boardingIndex = 3 the scan starts at index 3 + 3 + 3 = 9, then
                // steps by 4, 5, 6 and so on, giving 9, 13, 18, and continuing that way.
                startIndex = stopIndex + boardingIndex;
                // k is the step to the next stop's entry, starting at boardingIndex + 1 and
                // growing by one per stop.
                k = boardingIndex + 1;
                i = startIndex;
                // Together with the first loop this yields one row for every stop except the
                // boarding stop; an index past the end of either array throws and is reported as
                // the fare error.
                for (int j = boardingIndex + 1; j < stopNames.size(); j++) {
                    HashMap<String, String> row = new HashMap<>();
                    row.put("StopName", stopNames.get(j));
                    rows.add(row);

                    row.put("CoinAdult", coinPriceAdult[i]);
                    row.put("CoinHalf", coinPriceHalf[i]);

                    int adultCardFare = Integer.valueOf(coinPriceAdult[i]);
                    int halfCardFare = Integer.valueOf(coinPriceHalf[i]);

                    //由現金票價換算刷卡票價
                    if(adultCardFare >= 86)
                        adultCardFare = 60;
                    else
                        adultCardFare -= 26;
                    if(adultCardFare < 0)
                        adultCardFare = 0;
                    if(halfCardFare >= 43)
                        halfCardFare = 30;
                    else
                        halfCardFare -= 13;
                    if(halfCardFare < 0)
                        halfCardFare = 0;

                    row.put("CardAdult", Integer.toString(adultCardFare));
                    row.put("CardHalf", Integer.toString(halfCardFare));
                    // startIndex tracks the current entry, so the next entry is reached by adding
                    // the growing step k.
                    startIndex = startIndex + k;
                    k = k + 1;
                    i = startIndex;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Fares for a stop or route chosen before the latest one are dropped.
                        if (priceFetcher != PriceFetcher.this)
                            return;
                        progressDialog.dismiss();
                        // Cleared and refilled instead of reassigned, because priceAdapter holds
                        // this exact list.
                        priceRows.clear();
                        priceRows.addAll(rows);
                        priceAdapter.notifyDataSetChanged();
                    }
                });

            } catch (Exception e) {
                // The dialog and toast are shown even if this fetch is no longer current; the
                // analytics label uses the stop names held in the fields at that moment.
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(TaichungPrice.this,
                                "發生錯誤，無法取得票價資訊\n請檢查網路狀態或稍後再試",
                                Toast.LENGTH_LONG).show();
                    }
                });
                String label = routeName + "/" + stopName;
                AnalyticsHelper.trackEvent(TaichungPrice.this, "台中票價", "查詢站牌失敗", label);
            }
        }
    }
}
