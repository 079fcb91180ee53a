/*
 * Builds two informational dialogs. The about dialog shows the version and credits and has a
 * contact link. The statistics dialog shows the current Stats report and lets the user reset it or
 * send it in the background.
 */
package com.belvonor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.widget.Toast;

import java.io.IOException;

class BelvonorAbout
{
    static Frag.RetainedDialog getDialog() {
        return new Frag.Alert()
            .setTitle(String.format("%s %s",
                App.context.getString(R.string.ime_name),
                App.getPackageInfo().versionName))
            .setMessage(Html.fromHtml(
                App.context.getString(R.string.copyright) +
                App.context.getString(R.string.credits)))
            .setNeutral(R.string.contact_us, new Frag.Alert.Listener() {
                public void run(FragmentActivity activity) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(
                        App.context.getString(R.string.url_contact)));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            })
            .setNegative(R.string.close, null);
    }

    public static void showStats(final Context context) {
        // The report is built once here, so Send transmits this snapshot even if the counters
        // change while the dialog is open.
        final String report = Stats.build();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.show_stats));
        builder.setIcon(R.drawable.belvonor_icon_32);
        builder.setMessage(report);
        builder.setNegativeButton(R.string.close, null);
        builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Stats.reset();
                dialog.dismiss();
                // Reopening through a fresh call rebuilds the report, so the user sees the
                // counters as they stand just after the reset.
                showStats(context);
            }
        });
        builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sending runs off the UI thread. doInBackground returns either "Sent" or the
                // IOException message, and onPostExecute shows that string in a long toast.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        try {
                            Stats.send(report);
                            return "Sent";
                        } catch (IOException e) {
                            return e.getMessage();
                        }
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        Toast.makeText(context, result, Toast.LENGTH_LONG).show();
                    }
                }.execute();
            }
        });
        builder.show();
    }
}
