// Stand-in for the Android Support Library's AlertDialog under its obfuscated name
// android.support.v7.app.c, with its Builder as c.a (obfuscated method names): a framework
// AlertDialog with a message or a view and OK/Cancel buttons.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {

	protected c(Context context) {
		super(context);
	}

	/** AlertDialog.Builder */
	public static class a {
		protected final Context context;
		private CharSequence message;
		private View view;
		private DialogInterface.OnClickListener positive;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			this.context = context;
		}

		/** setMessage */
		public a b(CharSequence message) {
			this.message = message;
			return this;
		}

		/** setPositiveButton(android.R.string.ok, listener) */
		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		/** setNegativeButton(android.R.string.cancel, listener) */
		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		/** setOnCancelListener */
		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		/** setView */
		public a a(View view) {
			this.view = view;
			return this;
		}

		/** setCancelable(true): a dialog is cancelable unless told otherwise, which no caller does. */
		public a a() {
			return this;
		}

		/** create */
		public c b() {
			c dialog = newDialog();
			if (message != null)
				dialog.setMessage(message);
			if (view != null)
				dialog.setView(view);
			if (positive != null)
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
			if (negative != null)
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}

		c newDialog() {
			return new c(context);
		}
	}
}
