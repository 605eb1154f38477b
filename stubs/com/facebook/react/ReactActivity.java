// Stand-in for React Native's ReactActivity: hands its lifecycle to its delegate, and back to
// invokeDefaultOnBackPressed when JS does not consume it.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Here the delegate exists only after onCreate, so getReactActivityDelegate gives null before
    // it; React Native creates it in the constructor.
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    delegate.onNewIntent(intent);
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onBackPressed() {
    if (!delegate.onBackPressed()) {
      invokeDefaultOnBackPressed();
    }
  }

  @SuppressWarnings("deprecation")
  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
