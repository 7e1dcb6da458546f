// Stand-in for the support library's AlertDialog and its Builder, the Builder under its shrunk
// member names: the framework AlertDialog does the work.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        /** setTitle. */
        public Builder a(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** setMessage. */
        public Builder b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** setCancelable(true): Back and a touch outside cancel the dialog. */
        public Builder a() {
            dialog.setCancelable(true);
            return this;
        }

        /** setView. */
        public Builder a(View view) {
            dialog.setView(view);
            return this;
        }

        /** setPositiveButton. */
        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        /** setNegativeButton. */
        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        /** setPositiveButton labelled OK. */
        public Builder a(DialogInterface.OnClickListener listener) {
            return a(dialog.getContext().getText(android.R.string.ok), listener);
        }

        /** setNegativeButton labelled Cancel. */
        public Builder b(DialogInterface.OnClickListener listener) {
            return b(dialog.getContext().getText(android.R.string.cancel), listener);
        }

        /** setOnCancelListener. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** create. */
        public AlertDialog b() {
            return dialog;
        }
    }
}
