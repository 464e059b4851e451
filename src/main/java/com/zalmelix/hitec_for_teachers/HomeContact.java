/*
 * Shows a contact page with a collapsing header, a button that opens a feedback email, and an
 * embedded map with one marker. `onCreateView` sets up the header's scroll behaviour, the email
 * button and an async map request. The map is filled in `onMapReady` once it loads.
 * `onDestroyView` removes the child map fragment so the next view inflates a fresh one.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HomeContact extends Fragment implements OnMapReadyCallback
{
    View vRoot;

    public HomeContact(){}

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clears menu items added earlier by the host activity or other fragments, so only this
        // page's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.home_about, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle savedInstanceState) {
        vRoot=_inflater.inflate(R.layout.home_contact, _container, false);

        // Without this call `onCreateOptionsMenu` is never called for this fragment.
        setHasOptionsMenu(true);

        CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        collapsingToolbar.setTitle(" ");
        AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean titleShown = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                // The range is read on the first offset change, once the app bar has been laid
                // out, and is then kept for later callbacks.
                if (scrollRange == -1)
                {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // `verticalOffset` runs from 0 when expanded to minus the total range when
                // collapsed. With a range of 500 and an offset of -360, 140 is left, which is
                // within 150, so the title shows.
                if (scrollRange + verticalOffset <= 150)
                {
                    collapsingToolbar.setTitle("Contact Us");
                    titleShown = true;
                } else if (titleShown)
                {
                    collapsingToolbar.setTitle(" ");
                    titleShown = false;
                }
            }
        });

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        // A new `Behavior` replaces the app bar's current one. `canDrag` returning false stops the
        // bar from being dragged by touching it, while scrolling content can still collapse it.
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback()
        {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout)
            {
                return false;
            }
        });
        params.setBehavior(behavior);

        FloatingActionButton fabEmail = vRoot.findViewById(R.id.fabEmail);
        fabEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // `ACTION_SEND` with `text/plain` and a chooser lets the user pick any app that
                // can send text, with the recipient and subject filled in and an empty body.
                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL,new String[]{"feedback@school.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT,"Teachers App - Feedback");
                intent.putExtra(Intent.EXTRA_TEXT,"");

                startActivity(Intent.createChooser(intent,"Send Feedback Email"));
            }
        });

        // The map fragment lives in this fragment's layout, so it is looked up through the child
        // fragment manager. The map arrives later in `onMapReady`.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fMap);
        mapFragment.getMapAsync(this);

        return vRoot;
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        LatLng location = new LatLng(33.727439, 72.820182);

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location);
        markerOptions.title("Sample Learning Foundation");
        markerOptions.snippet("Springfield, Exampleland");
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
        googleMap.addMarker(markerOptions);
        // Animates to the marker at zoom level 14 rather than jumping there.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 14));

        googleMap.getUiSettings().setZoomGesturesEnabled(true);
        googleMap.getUiSettings().setRotateGesturesEnabled(true);
        // Turns on every map gesture, including the zoom and rotate gestures enabled on the two
        // lines above.
        googleMap.getUiSettings().setAllGesturesEnabled(true);

        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.fMap);

        if (fragment != null) {
            // Removes the child map fragment when the page's view goes, so a pause keeps the map.
            // The state may be saved by then, as on rotation, and the map is inflated again.
            getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
