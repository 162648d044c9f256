// Stand-in for the npm library react-native-splash-screen, whose AppCompat theme Debian's aapt
// cannot link: show() puts the app's launch_screen layout in a dialog over the activity.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
  private SplashScreen() {}

  public static void show(Activity activity, boolean fullScreen) {
    int theme =
        fullScreen
            ? android.R.style.Theme_NoTitleBar_Fullscreen
            : android.R.style.Theme_NoTitleBar;
    int layout =
        activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName());
    // Shown on the calling thread, where the library posts this to runOnUiThread.
    Dialog splashDialog = new Dialog(activity, theme);
    splashDialog.setContentView(layout);
    splashDialog.setCancelable(false);
    if (!activity.isFinishing()) {
      splashDialog.show();
    }
  }
}
