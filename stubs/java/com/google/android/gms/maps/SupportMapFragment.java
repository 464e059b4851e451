// Stand-in for the maps library's SupportMapFragment. The real one hands all its work to Google
// Play services, a service of the device that isn't here: this one shows a plain view where the
// map would be and hands its GoogleMap (which keeps what it is given and draws nothing) to each
// getMapAsync callback on the main thread.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = new View(inflater.getContext());
        mapView.setBackgroundColor(Color.rgb(0xd4, 0xe6, 0xc8));
        return mapView;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
