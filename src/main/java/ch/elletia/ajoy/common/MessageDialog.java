package ch.elletia.ajoy.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ch.elletia.ajoy.R;

/**
 * Static helpers that show a one-button dialog. The context must be able to host a dialog window,
 * typically an Activity.
 */
public class MessageDialog {
	/**
	 * Show an error dialog with the given message.
	 * @param context
	 * @param messageRef Message to show (as reference.)
	 */
	public static void showError(Context context, int messageRef) {
		// getString throws Resources.NotFoundException for an id with no string resource.
		showError (context, context.getResources().getString(messageRef));
	}

	/**
	 * Show an error dialog with the given message.
	 * @param context
	 * @param message Message to show.
	 */
	public static void showError(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The empty listener still gives the OK button, and pressing it closes the dialog.
		builder.setMessage(message).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Show an information dialog with the given message.
	 * @param context
	 * @param messageRef
	 */
	public static void showInformation(Context context, int messageRef, boolean showTitle) {
		showInformation (context, context.getResources().getString(messageRef), showTitle);
	}

	/**
	 * Show an information dialog with the given message.
	 * @param context
	 * @param message
	 */
	public static void showInformation(Context context, String message, boolean showTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Without a title only the message and the OK button are shown.
		if (showTitle)
			builder.setTitle(R.string.dialog_information);
		builder.setMessage(message).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
