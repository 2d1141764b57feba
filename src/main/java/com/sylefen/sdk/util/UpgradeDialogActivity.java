/*
 * Shows one alert dialog built from its Intent's extras and finishes itself when the dialog goes
 * away; Upgrade opens DOWNLOAD_URL in whatever app handles ACTION_VIEW.
 */
package com.sylefen.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Asks the user to upgrade to the active version; the "No" choice is offered only while the
 * user may still ignore the upgrade
 */
public class UpgradeDialogActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(intent.getStringExtra("CUSTOM_MESSAGE"))
                .setPositiveButton("Upgrade", this);
        if (intent.getBooleanExtra("NO_BUTTON_OPTION", false)) {
            builder.setNegativeButton("No", this);
        }
        else {
            // Without a No button the dialog cannot be cancelled by back or an outside touch, so
            // Upgrade is the only way to close it.
            builder.setCancelable(false);
        }
        AlertDialog dialog = builder.create();
        // Pressing either button dismisses the dialog, so this listener is what finishes the
        // activity after Upgrade or No.
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("DOWNLOAD_URL"))));
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
