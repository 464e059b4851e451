/*
 * Builds a spinner-style progress dialog with a custom layout; callers get one from setup and must
 * show and dismiss it themselves.
 */
package com.zalmelix.hitec_for_teachers;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

public class ProgressBox extends ProgressDialog {

    public ProgressBox(Context oContext) {
        super(oContext);
    }

    public static ProgressBox setup(Context oContext) {
        return setup(oContext, false);
    }

    public static ProgressBox setup(Context oContext, boolean bFullScreen) {
        ProgressBox objProgressDialog = new ProgressBox(oContext);
        // The title feature has to be requested before content is set, which happens in onCreate
        // when the dialog is first shown.
        objProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        objProgressDialog.setCanceledOnTouchOutside(false);
        objProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        objProgressDialog.setIndeterminate(true);
        // Neither the back key nor touches outside dismiss it, so its owner must close it.
        objProgressDialog.setCancelable(false);
        return objProgressDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_box);
    }
}
