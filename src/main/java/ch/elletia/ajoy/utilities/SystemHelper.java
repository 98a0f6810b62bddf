/*
 * Checks whether battery saver is on and, if it is, shows an information dialog whose OK button
 * finishes the given activity.
 */
package ch.elletia.ajoy.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import ch.elletia.ajoy.R;

public class SystemHelper
{
  /**
   * Returns true only when the dialog was shown; before Lollipop, or without a PowerManager, it
   * returns false.
   */
  public static boolean handleBatterySaverMode(Activity activity)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
      if (powerManager != null && powerManager.isPowerSaveMode())
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_information);
        builder.setMessage(R.string.power_save_info)
               .setPositiveButton(R.string.button_ok, (dialog, which) -> activity.finish());
        AlertDialog dialog = builder.create();
        dialog.show();

        return true;
      }
    }

    return false;
  }
}
