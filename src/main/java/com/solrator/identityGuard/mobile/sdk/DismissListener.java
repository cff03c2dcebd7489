/*
 * Dialog button handler that dismisses and cancels the dialog and does nothing else.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.content.DialogInterface;

final class DismissListener implements
        DialogInterface.OnClickListener
{
    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss();
        dialog.cancel();
    }
}
