/*
 * Dialog button handler that dismisses and cancels the dialog, then finishes the Activity given at
 * construction, so that screen closes.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.app.Activity;
import android.content.DialogInterface;

final class ActivityFinishListener implements
        DialogInterface.OnClickListener
{

    final Activity activity;

    ActivityFinishListener( Activity activity )
    {
        this.activity = activity;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss();
        dialog.cancel();
        activity.finish();
    }

}
