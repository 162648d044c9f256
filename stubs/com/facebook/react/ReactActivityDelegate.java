// Stand-in for React Native's ReactActivityDelegate: on create it has the application's
// ReactNativeHost start the React instance, which creates the registered packages' native modules.
// No root view is rendered, as no JS engine runs here.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    if (mMainComponentName != null) {
      loadApp(mMainComponentName);
    }
  }

  /**
   * Ignores appKey, which React Native's delegate uses to start that component in a new root view.
   */
  protected void loadApp(String appKey) {
    getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
  }
}
