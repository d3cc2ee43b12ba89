// Stand-in for the support library's alert dialog and its builder under their obfuscated names;
// hands on to the platform AlertDialog. The button texts lost from the calls are the platform's.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends android.app.AlertDialog {
	protected c(Context context) {
		super(context);
	}

	public static class a {
		private final Context context;
		private CharSequence message;
		private View view;
		private int iconId;
		private DialogInterface.OnClickListener positive, negative;
		private DialogInterface.OnCancelListener cancelListener;

		public a(Context context) {
			this.context = context;
		}

		/** The lost argument: the dialog's icon. */
		public a a() {
			iconId = android.R.drawable.ic_dialog_info;
			return this;
		}

		public a b(String message) {
			this.message = message;
			return this;
		}

		public a a(View view) {
			this.view = view;
			return this;
		}

		public a a(DialogInterface.OnClickListener listener) {
			positive = listener;
			return this;
		}

		public a b(DialogInterface.OnClickListener listener) {
			negative = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public c b() {
			c dialog = new c(context);
			if (iconId != 0) {
				dialog.setIcon(iconId);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positive != null) {
				dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), positive);
			}
			if (negative != null) {
				dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), negative);
			}
			dialog.setOnCancelListener(cancelListener);
			return dialog;
		}
	}
}
