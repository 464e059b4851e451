/*
 * Lets the user pick a file by browsing external storage one folder at a time, starting at its
 * root. showFolder fills two parallel lists: alEntries holds the File objects and aaEntries holds
 * the names shown, so a tapped row's position is the same index in both. Rows are shown with ".."
 * first when below the root, then folders, then accepted files. Back climbs one folder toward the
 * root before it leaves the picker.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders and files of external storage. Folders open on a tap and ".." goes up; a tap
 * on a file returns its absolute path as "file_path". Dot-files are hidden unless
 * "show_hidden_files" is set, and only files ending in one of "accepted_file_extensions" are shown.
 */
public class FilePicker extends Activity {

    /**
     * The top folder: no ".." row is offered there, and Back leaves the picker from it.
     */
    public File objRoot;
    public File objFolder;
    public boolean bShowHidden;
    /**
     * Null when the caller passed no list, in which case isAccepted accepts every file.
     */
    public ArrayList<String> alExtensions;
    /**
     * Kept index-aligned with aaEntries; showFolder clears and refills both together.
     */
    public ArrayList<File> alEntries = new ArrayList<>();
    public ArrayAdapter<String> aaEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_picker);

        bShowHidden = getIntent().getBooleanExtra("show_hidden_files", false);
        alExtensions = getIntent().getStringArrayListExtra("accepted_file_extensions");

        aaEntries = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lvFiles = findViewById(R.id.lvFiles);
        lvFiles.setAdapter(aaEntries);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes alEntries directly, which works only because the adapter rows
                // were added in the same order.
                File objEntry = alEntries.get(position);
                if (objEntry.isDirectory()) {
                    showFolder(objEntry);
                } else {
                    Intent objResult = new Intent();
                    objResult.putExtra("file_path", objEntry.getAbsolutePath());
                    // The caller receives the path in its activity result along with RESULT_OK.
                    setResult(RESULT_OK, objResult);
                    finish();
                }
            }
        });

        objRoot = Environment.getExternalStorageDirectory();
        showFolder(objRoot);
    }

    public void showFolder(File objNewFolder) {
        objFolder = objNewFolder;
        ((TextView) findViewById(R.id.tvPath)).setText(objFolder.getAbsolutePath());

        ArrayList<File> alFolders = new ArrayList<>(), alFiles = new ArrayList<>();
        // listFiles returns null for an unreadable folder, which then shows only the ".." row.
        File[] arrEntries = objFolder.listFiles();
        if (arrEntries != null) {
            // Files compare by path, so entries are sorted by name. Folders and files are then
            // split apart but keep this order.
            Arrays.sort(arrEntries);
            for (File objEntry : arrEntries) {
                // Hidden names are skipped before the folder check, so hidden folders are left out
                // as well.
                if (!bShowHidden && objEntry.getName().startsWith(".")) continue;
                if (objEntry.isDirectory()) alFolders.add(objEntry);
                else if (isAccepted(objEntry.getName())) alFiles.add(objEntry);
            }
        }

        alEntries.clear();
        aaEntries.clear();
        if (!objFolder.equals(objRoot)) {
            // The ".." row holds the parent File, so tapping it goes through the normal folder
            // branch.
            alEntries.add(objFolder.getParentFile());
            aaEntries.add("..");
        }
        for (File objEntry : alFolders) { alEntries.add(objEntry); aaEntries.add(objEntry.getName() + "/"); }
        for (File objEntry : alFiles) { alEntries.add(objEntry); aaEntries.add(objEntry.getName()); }
    }

    public boolean isAccepted(String sName) {
        if (alExtensions == null || alExtensions.isEmpty()) return true;
        for (String sExtension : alExtensions) {
            // The suffix test ignores case, so "notes.PDF" is accepted for "pdf" as well as for
            // ".pdf".
            if (sName.toLowerCase().endsWith(sExtension.toLowerCase())) return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // objFolder is null only before the first call to showFolder.
        if (objFolder != null && !objFolder.equals(objRoot)) {
            showFolder(objFolder.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
