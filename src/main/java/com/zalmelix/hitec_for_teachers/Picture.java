/*
 * Full-screen viewer for one picture whose location arrives in the "Picture" intent extra.
 * onCreate loads it with Glide into a zoomable TouchImageView, showing a placeholder and
 * cross-fading in. It also keeps the system DownloadManager for the options menu, whose download
 * item queues the same picture for saving.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.DownloadManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class Picture extends AppCompatActivity {

    public DownloadManager dManager;
    public String sPicture;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sPicture = getIntent().getStringExtra("Picture");
        GlideApp.with(Picture.this).load(sPicture).placeholder(R.mipmap.placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into((TouchImageView) findViewById(R.id.ivPicture));
        dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu oMenu) {
        getMenuInflater().inflate(R.menu.picture, oMenu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem oMenuItem) {
        switch (oMenuItem.getItemId()) {
            case R.id.iDownload:
                // Without write permission, as decided by Common.checkWritePermission, the
                // download is abandoned and false is returned.
                if (!Common.checkWritePermission(Picture.this, Picture.this)) {
                    return false;
                }
                Toast.makeText(Picture.this, "Starting download ...", Toast.LENGTH_LONG).show();
                // The request is built by Common.downloadFile, and the id returned by enqueue is
                // recorded through Common.addToDownloads.
                long lDownloadId = dManager.enqueue(Common.downloadFile(getBaseContext(), sPicture));
                Common.addToDownloads(getBaseContext(), lDownloadId);
                // After a download is queued, the call still falls through to the superclass
                // handler.
                break;
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(oMenuItem);
    }
}
