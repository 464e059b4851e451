/*
 * Shows one homework item passed in through the intent: its code, subject, HTML details, up to
 * three pictures and up to three attached files. Each picture or file section stays hidden unless
 * its URL field is non-empty. The URL of each shown picture or file is stored as the content
 * description of its views, and the two shared click listeners read it back from the tapped view.
 * A tapped picture opens the Picture activity, and a tapped file is queued with the system
 * DownloadManager and then passed to Common.addToDownloads.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zalmelix.hitec_for_teachers.classes.Homework;

public class StudentsHomeworkDetail extends AppCompatActivity {

    /**
     * Handle to the system download service, assigned as the last step of onCreate and used only
     * by fileClickListener; clicks can only arrive after onCreate returns, so it is set by then.
     */
    public DownloadManager dManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.students_homework_detail);

        Toolbar objToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(objToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Homework");

        // The Homework must have been put into the intent as a Serializable under the key
        // "Homework"; without that extra this is null and the field reads below throw
        // NullPointerException.
        Homework objHomework = (Homework)getIntent().getSerializableExtra("Homework");

        TextView tvCode = findViewById(R.id.tvCode);
        TextView tvSubject = findViewById(R.id.tvSubject);
        TextView tvDetails = findViewById(R.id.tvDetails);

        LinearLayout llOnePicture = findViewById(R.id.llOnePicture);
        LinearLayout llTwoPicture = findViewById(R.id.llTwoPicture);
        LinearLayout llThreePicture = findViewById(R.id.llThreePicture);

        ImageView ivOnePicture = findViewById(R.id.ivOnePicture);
        ImageView ivTwoPicture = findViewById(R.id.ivTwoPicture);
        ImageView ivThreePicture = findViewById(R.id.ivThreePicture);

        LinearLayout llFiles = findViewById(R.id.llFiles);

        LinearLayout llFile1 = findViewById(R.id.llFile1);
        LinearLayout llFile2 = findViewById(R.id.llFile2);
        LinearLayout llFile3 = findViewById(R.id.llFile3);

        ImageView ivFile1 = findViewById(R.id.ivFile1);
        ImageView ivFile2 = findViewById(R.id.ivFile2);
        ImageView ivFile3 = findViewById(R.id.ivFile3);

        TextView tvFile1 = findViewById(R.id.tvFile1);
        TextView tvFile2 = findViewById(R.id.tvFile2);
        TextView tvFile3 = findViewById(R.id.tvFile3);

        tvCode.setText(objHomework.sCode);
        tvSubject.setText(objHomework.sSubject);
        // sDetails holds HTML markup, so Html.fromHtml turns its tags into styled text instead of
        // showing them literally.
        tvDetails.setText(Html.fromHtml(objHomework.sDetails));

        // The outer test skips the whole picture block when all three fields are empty; each field
        // must be non-null, because equalsIgnoreCase is called on it.
        if (!objHomework.sPicture1.equalsIgnoreCase("") || !objHomework.sPicture2.equalsIgnoreCase("") || !objHomework.sPicture3.equalsIgnoreCase("")) {
            if (!objHomework.sPicture1.equalsIgnoreCase("")) {
                llOnePicture.setVisibility(View.VISIBLE);

                // The content description carries the picture URL, which pictureClickListener
                // reads back to know which image to open.
                ivOnePicture.setContentDescription(objHomework.sPicture1);

                // Glide shows the placeholder first, then a 0.4-scale thumbnail request, then
                // cross-fades to the full image.
                GlideApp.with(this).load(objHomework.sPicture1)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivOnePicture);

                ivOnePicture.setOnClickListener(pictureClickListener);
            }

            if (!objHomework.sPicture2.equalsIgnoreCase("")) {
                llTwoPicture.setVisibility(View.VISIBLE);

                ivTwoPicture.setContentDescription(objHomework.sPicture2);

                GlideApp.with(this).load(objHomework.sPicture2)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivTwoPicture);

                ivTwoPicture.setOnClickListener(pictureClickListener);
            }

            if (!objHomework.sPicture3.equalsIgnoreCase("")) {
                llThreePicture.setVisibility(View.VISIBLE);

                ivThreePicture.setContentDescription(objHomework.sPicture3);

                GlideApp.with(this).load(objHomework.sPicture3)
                        .thumbnail(0.4f)
                        .placeholder(R.mipmap.placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(ivThreePicture);

                ivThreePicture.setOnClickListener(pictureClickListener);
            }
        }

        if (!objHomework.sFile1.equalsIgnoreCase("") || !objHomework.sFile2.equalsIgnoreCase("") || !objHomework.sFile3.equalsIgnoreCase("")) {
            // The files container appears if any one of the three URLs is set, but each row inside
            // it is made visible below only for its own non-empty URL.
            llFiles.setVisibility(View.VISIBLE);

            // The URL is copied onto both the icon and the label of all three slots, including
            // empty ones; only rows with a URL get a click listener, so empty descriptions are
            // never read.
            ivFile1.setContentDescription(objHomework.sFile1);
            ivFile2.setContentDescription(objHomework.sFile2);
            ivFile3.setContentDescription(objHomework.sFile3);

            tvFile1.setContentDescription(objHomework.sFile1);
            tvFile2.setContentDescription(objHomework.sFile2);
            tvFile3.setContentDescription(objHomework.sFile3);

            // Both strings are reused by the three blocks below, and each block overwrites them
            // before use.
            String sFileName = "";
            String sFileType = "";

            if (!objHomework.sFile1.equalsIgnoreCase("")) {
                llFile1.setVisibility(View.VISIBLE);

                // The name is the text between the last slash and the last dot, and the type is
                // everything after the last dot: "uploads/week3/notes.pdf" gives name "notes" and
                // type "pdf". A URL with no dot after its last slash makes substring throw
                // StringIndexOutOfBoundsException.
                sFileName = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf("/") + 1, objHomework.sFile1.lastIndexOf("."));
                sFileType = objHomework.sFile1.substring(objHomework.sFile1.lastIndexOf(".") + 1);

                tvFile1.setText(sFileName);

                // Extensions are matched case-insensitively, so "PDF" picks the same icon as
                // "pdf"; an extension not in the chain keeps whatever image the layout gives the
                // icon.
                if (sFileType.equalsIgnoreCase("pdf")) ivFile1.setImageResource(R.mipmap.pdf);

                else if (sFileType.equalsIgnoreCase("doc") || sFileType.equalsIgnoreCase("docx")) ivFile1.setImageResource(R.mipmap.doc);

                else if (sFileType.equalsIgnoreCase("xls") || sFileType.equalsIgnoreCase("xlsx")) ivFile1.setImageResource(R.mipmap.xls);

                else if (sFileType.equalsIgnoreCase("zip") || sFileType.equalsIgnoreCase("rar")) ivFile1.setImageResource(R.mipmap.zip);

                else if (sFileType.equalsIgnoreCase("ppt") || sFileType.equalsIgnoreCase("pptx")) ivFile1.setImageResource(R.mipmap.pdf);

                else if (sFileType.equalsIgnoreCase("flv") || sFileType.equalsIgnoreCase("swf") || sFileType.equalsIgnoreCase("mpg") || sFileType.equalsIgnoreCase("mp4") || sFileType.equalsIgnoreCase("wmv") || sFileType.equalsIgnoreCase("3gp")) ivFile1.setImageResource(R.mipmap.video);

                else if (sFileType.equalsIgnoreCase("wav") || sFileType.equalsIgnoreCase("mp3")) ivFile1.setImageResource(R.mipmap.audio);

                // Both the icon and the name text trigger the same download listener.
                ivFile1.setOnClickListener(fileClickListener);
                tvFile1.setOnClickListener(fileClickListener);
            }

            if (!objHomework.sFile2.equalsIgnoreCase("")) {
                llFile2.setVisibility(View.VISIBLE);

                // Same name and extension split as the first file, applied to the second URL.
                sFileName = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf("/") + 1, objHomework.sFile2.lastIndexOf("."));
                sFileType = objHomework.sFile2.substring(objHomework.sFile2.lastIndexOf(".") + 1);

                tvFile2.setText(sFileName);

                if (sFileType.equalsIgnoreCase("pdf")) ivFile2.setImageResource(R.mipmap.pdf);

                else if (sFileType.equalsIgnoreCase("doc") || sFileType.equalsIgnoreCase("docx")) ivFile2.setImageResource(R.mipmap.doc);

                else if (sFileType.equalsIgnoreCase("xls") || sFileType.equalsIgnoreCase("xlsx")) ivFile2.setImageResource(R.mipmap.xls);

                else if (sFileType.equalsIgnoreCase("zip") || sFileType.equalsIgnoreCase("rar")) ivFile2.setImageResource(R.mipmap.zip);

                else if (sFileType.equalsIgnoreCase("ppt") || sFileType.equalsIgnoreCase("pptx")) ivFile2.setImageResource(R.mipmap.pdf);

                else if (sFileType.equalsIgnoreCase("flv") || sFileType.equalsIgnoreCase("swf") || sFileType.equalsIgnoreCase("mpg") || sFileType.equalsIgnoreCase("mp4") || sFileType.equalsIgnoreCase("wmv") || sFileType.equalsIgnoreCase("3gp")) ivFile2.setImageResource(R.mipmap.video);

                else if (sFileType.equalsIgnoreCase("wav") || sFileType.equalsIgnoreCase("mp3")) ivFile2.setImageResource(R.mipmap.audio);

                ivFile2.setOnClickListener(fileClickListener);
                tvFile2.setOnClickListener(fileClickListener);
            }

            if (!objHomework.sFile3.equalsIgnoreCase("")) {
                llFile3.setVisibility(View.VISIBLE);

                // Same name and extension split as the first file, applied to the third URL.
                sFileName = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf("/") + 1, objHomework.sFile3.lastIndexOf("."));
                sFileType = objHomework.sFile3.substring(objHomework.sFile3.lastIndexOf(".") + 1);

                tvFile3.setText(sFileName);

                if (sFileType.equalsIgnoreCase("pdf")) ivFile3.setImageResource(R.mipmap.pdf);

                else if (sFileType.equalsIgnoreCase("doc") || sFileType.equalsIgnoreCase("docx")) ivFile3.setImageResource(R.mipmap.doc);

                else if (sFileType.equalsIgnoreCase("xls") || sFileType.equalsIgnoreCase("xlsx")) ivFile3.setImageResource(R.mipmap.xls);

                else if (sFileType.equalsIgnoreCase("zip") || sFileType.equalsIgnoreCase("rar")) ivFile3.setImageResource(R.mipmap.zip);

                else if (sFileType.equalsIgnoreCase("ppt") || sFileType.equalsIgnoreCase("pptx")) ivFile3.setImageResource(R.mipmap.pdf);

                else if (sFileType.equalsIgnoreCase("flv") || sFileType.equalsIgnoreCase("swf") || sFileType.equalsIgnoreCase("mpg") || sFileType.equalsIgnoreCase("mp4") || sFileType.equalsIgnoreCase("wmv") || sFileType.equalsIgnoreCase("3gp")) ivFile3.setImageResource(R.mipmap.video);

                else if (sFileType.equalsIgnoreCase("wav") || sFileType.equalsIgnoreCase("mp3")) ivFile3.setImageResource(R.mipmap.audio);

                ivFile3.setOnClickListener(fileClickListener);
                tvFile3.setOnClickListener(fileClickListener);
            }
        }

        dManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true without inflating a menu, so the toolbar shows only the Up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow enabled in onCreate; it behaves like the back button
        // and the event is consumed.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public View.OnClickListener pictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast holds because this listener is attached only to the three picture
            // ImageViews.
            ImageView ivPicture = (ImageView)view;

            Intent iPicture = new Intent(getBaseContext(), Picture.class);
            // The URL travels to the Picture activity as the "Picture" string extra.
            iPicture.putExtra("Picture", ivPicture.getContentDescription().toString());
            startActivity(iPicture);
        }
    };

    public View.OnClickListener fileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String sFileUrl = "";

            // ImageView is not a subclass of TextView, so exactly one branch matches for the icon
            // and label views this listener is attached to.
            if (view instanceof ImageView) {
                ImageView ivFile = (ImageView)view;
                sFileUrl = ivFile.getContentDescription().toString();
            }

            else if (view instanceof TextView) {
                TextView tvFile = (TextView)view;
                sFileUrl = tvFile.getContentDescription().toString();
            }

            // enqueue returns the id the DownloadManager assigns to the request built by
            // Common.downloadFile; that id is then passed to Common.addToDownloads with the base
            // context.
            long downloadID = dManager.enqueue(Common.downloadFile(getBaseContext(), sFileUrl));

            Common.addToDownloads(getBaseContext(), downloadID);
        }
    };

}
