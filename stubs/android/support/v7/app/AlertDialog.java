// Stand-in for the Android Support Library's android.support.v7.app.AlertDialog: the dialog c and
// its builder c.a under their real names, each builder method returning this Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends c {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends c.a {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder b(CharSequence message) {
			super.b(message);
			return this;
		}

		@Override
		public Builder a(DialogInterface.OnClickListener listener) {
			super.a(listener);
			return this;
		}

		@Override
		public Builder b(DialogInterface.OnClickListener listener) {
			super.b(listener);
			return this;
		}

		@Override
		public Builder a(DialogInterface.OnCancelListener listener) {
			super.a(listener);
			return this;
		}

		@Override
		public Builder a(View view) {
			super.a(view);
			return this;
		}

		@Override
		public Builder a() {
			super.a();
			return this;
		}

		@Override
		public AlertDialog b() {
			return (AlertDialog) super.b();
		}

		@Override
		AlertDialog newDialog() {
			return new AlertDialog(context);
		}
	}
}
