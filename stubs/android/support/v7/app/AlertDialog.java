// Stand-in for the Android Support Library's android.support.v7.app.AlertDialog: a framework
// AlertDialog, built by its Builder with a message or a view and positive/negative buttons.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private CharSequence message;
		private View view;
		private int positiveTextId;
		private DialogInterface.OnClickListener positive;
		private int negativeTextId;
		private DialogInterface.OnClickListener negative;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean cancelable = true;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveTextId = textId;
			positive = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeTextId = textId;
			negative = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public AlertDialog create() {
			AlertDialog dialog = new AlertDialog(context);
			if (message != null)
				dialog.setMessage(message);
			if (view != null)
				dialog.setView(view);
			// A button given a null listener is left out here, unlike the library, which still
			// shows it and closes the dialog when it is tapped.
			if (positive != null)
				dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positive);
			if (negative != null)
				dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negative);
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
