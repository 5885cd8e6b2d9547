// Stand-in for the support library's shortened AlertDialog (not served by the registries here):
// its builder `a` hands on to the framework's AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Lets Back and a touch outside cancel the dialog. */
        public a a() {
            builder.setCancelable(true);
            return this;
        }

        /** The dialog's content view. */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** The OK button's listener. */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Called when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** The dialog's message. */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** The Cancel button's listener. */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
