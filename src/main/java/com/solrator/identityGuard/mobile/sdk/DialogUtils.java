/*
 * Shows modal alert dialogs built from resource ids kept in static fields that the setters
 * configure for the whole process. The info and error overloads pass through one of two private
 * showDialog methods, chosen by whether the context is an Activity or a plain Context. These
 * methods pick the icon and default title from the dialog type. Only the Activity paths skip
 * showing when the activity is gone or finishing, and then return null. The listeners either just
 * dismiss the dialog or also finish an activity.
 */
package com.solrator.identityGuard.mobile.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {
    /**
     * Each resource field holds -1 until its setter runs, and -1 is not a valid resource id, so
     * the setters must be called before any dialog uses that text or title.
     */
    private static int textResourceYes = -1;

    private static int textResourceNo = -1;

    private static int textResourceOk = -1;

    private static int titleResourceError = -1;

    private static int titleResourceInfo = -1;

    private static int titleResourceConfirm = -1;

    /**
     * Has no state, so one shared instance, ONCLICK_NO_FINISH, serves every dialog.
     */
    private static class DismissListener implements
        DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    }

    /**
     * Holds a reference to the activity for as long as the dialog keeps this listener.
     */
    private static class ActivityFinishListener implements
        DialogInterface.OnClickListener {

        private Activity activityToFinish;

        public ActivityFinishListener(Activity activityToFinish) {
            this.activityToFinish = activityToFinish;
        }

        /**
         * Finishes the activity first and then dismisses the dialog, so pressing OK both closes
         * the message and leaves the screen.
         */
        public void onClick(DialogInterface dialog, int id) {
            activityToFinish.finish();
            dialog.dismiss();
        }
    }

    public static final DialogInterface.OnClickListener ONCLICK_NO_FINISH = new DismissListener();

    /**
     * Type 2 gives an alert icon with the error title; type 1 and any other value fall through the
     * default label to the info icon and title.
     */
    private static Dialog showDialog(Activity context, int dialogType,
        String title, String message, DialogInterface.OnClickListener onClickListener) {
        int titleResourceId;
        int iconResourceId;
        switch (dialogType) {
            default :
            case 1 :
                iconResourceId = android.R.drawable.ic_dialog_info;
                titleResourceId = titleResourceInfo;
                break;
            case 2 :
                iconResourceId = android.R.drawable.ic_dialog_alert;
                titleResourceId = titleResourceError;
        }

        // An explicit title always wins; only null falls back to the configured resource for the
        // type.
        if (title == null) {
            title = context.getString(titleResourceId);
        }

        // Returns null without building anything when the activity is finishing, since a dialog
        // cannot be shown on it then.
        if (context == null || context.isFinishing()) {
            return null;
        }
        // Not cancelable, so the Back key does not close it, and the single OK button is the only
        // way out.
        return new AlertDialog.Builder(context).setMessage(message)
            .setTitle(title).setIcon(iconResourceId).setPositiveButton(
                textResourceOk, onClickListener).setCancelable(false).show();
    }

    /**
     * Has no finishing check, unlike the Activity version, because a plain Context has no such
     * state.
     */
    private static Dialog showDialog(Context context, int dialogType,
        String title, String message, DialogInterface.OnClickListener onClickListener) {
        int titleResourceId;
        int iconResourceId;
        switch (dialogType) {
            default :
            case 1 :
                iconResourceId = android.R.drawable.ic_dialog_info;
                titleResourceId = titleResourceInfo;
                break;
            case 2 :
                iconResourceId = android.R.drawable.ic_dialog_alert;
                titleResourceId = titleResourceError;
        }
        if (title == null) {
            title = context.getString(titleResourceId);
        }
        return new AlertDialog.Builder(context).setMessage(message).setTitle(
            title).setIcon(iconResourceId).setPositiveButton(textResourceOk,
            onClickListener).setCancelable(false).show();
    }

    /**
     * Unlike the Context overload, pressing OK here also finishes the activity; Java picks this
     * overload whenever the argument's static type is Activity.
     */
    public static Dialog error(Activity context, String message) {
        return showDialog(context, 2, null, message,
            getOnClickWithFinish(context));
    }

    public static Dialog error(Activity context, String message,
        DialogInterface.OnClickListener onClickListener) {
        return showDialog(context, 2, null, message, onClickListener);
    }

    /**
     * Only dismisses on OK, so the screen stays open.
     */
    public static Dialog error(Context context, String message) {
        return showDialog(context, 2, null, message, getOnClickNoFinish());
    }

    public static Dialog error(Context context, String message,
        DialogInterface.OnClickListener onClickListener) {
        return showDialog(context, 2, null, message, onClickListener);
    }

    public static Dialog error(Context context, String title, String message) {
        return showDialog(context, 2, title, message, getOnClickNoFinish());
    }

    public static Dialog error(Context context, String title, String message,
        DialogInterface.OnClickListener onClickListener) {
        return showDialog(context, 2, title, message, onClickListener);
    }

    public static DialogInterface.OnClickListener getOnClickNoFinish() {
        return ONCLICK_NO_FINISH;
    }

    /**
     * Fails right away on null rather than later, when the button is pressed.
     */
    public static DialogInterface.OnClickListener getOnClickWithFinish(Activity activityToFinish) {
        if (activityToFinish == null) {
            throw new NullPointerException("activity");
        }
        return new ActivityFinishListener(activityToFinish);
    }

    /**
     * These getters return whatever the setters stored, or -1 if nothing was set.
     */
    public static int getTextResourceNo() {
        return textResourceNo;
    }

    public static int getTextResourceOk() {
        return textResourceOk;
    }

    public static int getTextResourceYes() {
        return textResourceYes;
    }

    public static int getTitleResourceConfirm() {
        return titleResourceConfirm;
    }

    public static int getTitleResourceError() {
        return titleResourceError;
    }

    public static int getTitleResourceInfo() {
        return titleResourceInfo;
    }

    /**
     * Each info overload takes an Activity, so all of them go through the finishing check.
     */
    public static Dialog info(Activity context, String message) {
        return showDialog(context, 1, null, message, getOnClickNoFinish());
    }

    public static Dialog info(Activity context, String message,
        DialogInterface.OnClickListener onClickListener) {
        return showDialog(context, 1, null, message, onClickListener);
    }

    public static Dialog info(Activity context, String title, String message) {
        return showDialog(context, 1, title, message, getOnClickNoFinish());
    }

    public static Dialog info(Activity context, String title, String message,
        DialogInterface.OnClickListener onClickListener) {
        return showDialog(context, 1, title, message, onClickListener);
    }

    /**
     * The setters change shared static state, so each new value applies to every dialog shown
     * after the call.
     */
    public static void setTextResourceNo(int textResourceNo) {
        DialogUtils.textResourceNo = textResourceNo;
    }

    public static void setTextResourceOk(int textResourceOk) {
        DialogUtils.textResourceOk = textResourceOk;
    }

    public static void setTextResourceYes(int textResourceYes) {
        DialogUtils.textResourceYes = textResourceYes;
    }

    public static void setTitleResourceConfirm(int titleResourceConfirm) {
        DialogUtils.titleResourceConfirm = titleResourceConfirm;
    }

    public static void setTitleResourceError(int titleResourceError) {
        DialogUtils.titleResourceError = titleResourceError;
    }

    public static void setTitleResourceInfo(int titleResourceInfo) {
        DialogUtils.titleResourceInfo = titleResourceInfo;
    }

    /**
     * The same listener gets both buttons; its onClick receives DialogInterface.BUTTON_POSITIVE or
     * BUTTON_NEGATIVE as the id to tell Yes from No.
     */
    public static Dialog yesno(Activity context, String message,
        DialogInterface.OnClickListener onClickListener) {

        if (context == null || context.isFinishing()) {
            return null;
        }
        // The title comes from the configured confirm resource, and both button labels come from
        // the yes and no resources.
        return new AlertDialog.Builder(context).setMessage(message)
            .setTitle(
                titleResourceConfirm).setIcon(
                android.R.drawable.ic_dialog_info).setPositiveButton(
                textResourceYes, onClickListener).setNegativeButton(
                textResourceNo, onClickListener).setCancelable(false).show();
    }

    /**
     * Uses the given title string as it is, even when it is null, with no fallback to the confirm
     * resource.
     */
    public static Dialog yesno(Activity context, String title, String message,
        DialogInterface.OnClickListener onClickListener) {

        if (context == null || context.isFinishing()) {
            return null;
        }
        return new AlertDialog.Builder(context).setMessage(message).setTitle(
            title).setIcon(android.R.drawable.ic_dialog_info)
            .setPositiveButton(textResourceYes, onClickListener)
            .setNegativeButton(textResourceNo, onClickListener).setCancelable(
                false).show();
    }
}
