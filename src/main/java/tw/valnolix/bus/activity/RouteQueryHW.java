/*
 * Screen for one highway route. It fetches the route's path group on a background thread while a
 * non-cancelable spinner shows. On success it lists the first path's stops. A picker switches
 * paths, and the map button or a tapped stop opens RouteMapHW on the selected path. pathGroup
 * stays null until a load succeeds, and every handler that reads it either checks for null or can
 * only fire after showPath has run. selectedPath always names the path whose stops the list shows.
 */
package tw.valnolix.bus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnolix.tratime.R;

import tw.valnolix.bus.adapter.RouteQueryAdapter;
import tw.valnolix.bus.data.BikeStationApi;
import tw.valnolix.bus.model.PathGroup;
import tw.valnolix.bus.model.Route;

/**
 * A highway route: the paths of its group from the route server and the stops of the chosen path
 * with their estimates. The map button and a tapped stop open RouteMapHW on that path.
 */
public class RouteQueryHW extends InterstitialBaseActivity {
    /**
     * The Route travels as a serializable extra under "QUERY_ROUTE", the same key that onCreate
     * reads back.
     */
    public static final void start(Context context, Route route) {
        Intent intent = new Intent(context, RouteQueryHW.class);
        intent.putExtra("QUERY_ROUTE", route);
        context.startActivity(intent);
    }

    Route queryRoute;
    PathGroup pathGroup;
    int selectedPath;
    ProgressDialog loadingDialog;
    ListView stopList;
    TextView pathText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_query_hw);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The extra is required: onCreate dereferences it right away for the title.
        queryRoute = (Route) getIntent().getSerializableExtra("QUERY_ROUTE");
        setTitle(queryRoute.name);

        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setMessage("查詢中，請稍候...");
        // Back presses cannot dismiss the spinner; its cancel button finishes the whole screen
        // instead.
        loadingDialog.setCancelable(false);
        loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        pathText = (TextView) findViewById(R.id.txtDirection);
        stopList = (ListView) findViewById(R.id.listStops);
        stopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same stopArrivals list that showPath gave the adapter, so
                // the tapped row and the passed stop match.
                RouteMapHW.start(RouteQueryHW.this, pathGroup, selectedPath,
                        pathGroup.paths.get(selectedPath).stopArrivals.get(position));
            }
        });

        findViewById(R.id.btnChangePath).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps before a load succeeds or after it fails.
                if (pathGroup == null)
                    return;
                // The picker rows follow path order, so the chosen index can be passed straight to
                // showPath.
                String[] items = new String[pathGroup.paths.size()];
                for (int i = 0; i < items.length; i++)
                    items[i] = pathGroup.paths.get(i).name;
                new AlertDialog.Builder(RouteQueryHW.this)
                        .setTitle("選擇行駛路線")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showPath(which);
                            }
                        })
                        .show();
            }
        });

        findViewById(R.id.btnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until a path group has loaded.
                if (pathGroup != null)
                    RouteMapHW.start(RouteQueryHW.this, pathGroup, selectedPath);
            }
        });

        loadingDialog.show();
        // The network call runs off the main thread, and its result is posted back with
        // runOnUiThread before any view is touched.
        new Thread() {
            @Override
            public void run() {
                // queryPathGroup returns null on any network or parse failure instead of throwing,
                // so the thread needs no catch.
                final PathGroup group = new BikeStationApi(RouteQueryHW.this, queryRoute.region).queryPathGroup(queryRoute);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the user cancelled or the screen is closing, the result is dropped
                        // and no dialogs are shown.
                        if (isFinishing())
                            return;
                        loadingDialog.dismiss();
                        // Null and empty results both show the connection error. pathGroup then
                        // stays null, so the map and path buttons stay inert.
                        if (group == null || group.paths.isEmpty()) {
                            new android.support.v7.app.AlertDialog.Builder(RouteQueryHW.this)
                                    .setTitle("發生錯誤")
                                    .setMessage("無法連線，請檢查連線或稍後再嘗試")
                                    .setPositiveButton("確定", null)
                                    .show();
                            return;
                        }
                        // The group is assigned before showPath, which reads the field.
                        pathGroup = group;
                        showPath(0);
                    }
                });
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the spinner so its window does not outlive the activity when the screen closes
        // mid-load.
        loadingDialog.dismiss();
    }

    /**
     * Requires a loaded pathGroup and an index within its paths. selectedPath is updated first so
     * that later taps read the new path.
     */
    void showPath(int path) {
        selectedPath = path;
        pathText.setText(pathGroup.paths.get(path).name);
        stopList.setAdapter(new RouteQueryAdapter(this, pathGroup.paths.get(path).stopArrivals));
    }
}
