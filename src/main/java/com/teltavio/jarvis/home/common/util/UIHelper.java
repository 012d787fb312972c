/*
 * Builds simple dialogs. Two methods show text in a WebView inside a cancelable AlertDialog titled
 * from a string resource, one as HTML and one as plain text. stringDialog asks for one line of
 * text and hands it to a DialogResult only when OK is pressed; dismissing the dialog any other way
 * calls nothing.
 */
package com.teltavio.jarvis.home.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.EditText;

import com.teltavio.jarvis.home.R;

public class UIHelper {
    public static void showHtmlText(Context context, int titleId, String text) {
        WebView wv = new WebView(context);
        // The text is loaded as data, so it is shown as given rather than fetched from a URL.
        wv.loadData(text, "text/html", "utf-8");

        new AlertDialog.Builder(context).setTitle(titleId)
                .setView(wv).setCancelable(true)
                .show();

    }

    public static void showPlainText(Context context, int titleId, String text) {
        WebView wv = new WebView(context);
        wv.loadData(text, "text/plain", "utf-8");
        new AlertDialog.Builder(context).setTitle(titleId)
                .setView(wv).setCancelable(true)
                .show();

    }

    public static void stringDialog(Context context, String title, final DialogResult<String> onOkOperation) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read when OK is clicked, so it is whatever the user typed at
                        // that moment.
                        onOkOperation.onOk(input.getText().toString());
                    }
                })
                .show();

    }

    /**
     * Generic callback so a dialog can return a typed value; stringDialog uses it with String.
     */
    public interface DialogResult<Type> {
        void onOk(Type res);
    }

}
