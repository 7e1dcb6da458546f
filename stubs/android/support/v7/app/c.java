// Stand-in for the support library's AlertDialog (shrunk name c) and its Builder (c.a):
// the framework AlertDialog does the work.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    public static class a {
        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** Sets the title. */
        public a a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** Lets Back and a touch outside cancel the dialog. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public a b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /** Adds the positive button, labelled OK. */
        public a a(DialogInterface.OnClickListener listener) {
            return a(dialog.getContext().getText(android.R.string.ok), listener);
        }

        /** Adds the negative button, labelled Cancel. */
        public a b(DialogInterface.OnClickListener listener) {
            return b(dialog.getContext().getText(android.R.string.cancel), listener);
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            return dialog;
        }
    }
}
