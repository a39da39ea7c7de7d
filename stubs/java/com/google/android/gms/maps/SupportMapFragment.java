package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Maps fragment: its view is a plain FrameLayout (no map is drawn); getMapAsync
 * hands the fragment's one GoogleMap to the callback on the main looper once it is attached.
 */
public class SupportMapFragment extends Fragment {
    final GoogleMap map = new GoogleMap();
    final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        deliverMap();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (isAdded()) {
            deliverMap();
        }
    }

    void deliverMap() {
        for (final OnMapReadyCallback callback : pending) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(map);
                }
            });
        }
        pending.clear();
    }
}
