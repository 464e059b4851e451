/*
 * Inflates the about layout and fills in the app name and the version name read from the package
 * manager. It also asks for its own options menu in the action bar.
 */
package com.zalmelix.hitec_for_teachers;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The about page: the app's name and installed version.
 */
public class HomeAbout extends Fragment
{
    View vRoot;

    public HomeAbout(){}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // As on the contact page, only this page's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.home_about, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle savedInstanceState)
    {
        vRoot=_inflater.inflate(R.layout.home_about, _container, false);

        // Without this, the fragment's onCreateOptionsMenu is never called and the page's menu is
        // not shown.
        setHasOptionsMenu(true);

        String sVersion = "";
        try
        {
            // If NameNotFoundException is thrown, sVersion stays "" and the label reads "Version:
            // " with nothing after it.
            sVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException ignored) { }

        ((TextView) vRoot.findViewById(R.id.tvAppName)).setText(R.string.app_name);
        ((TextView) vRoot.findViewById(R.id.tvVersion)).setText("Version: " + sVersion);

        return vRoot;
    }
}
