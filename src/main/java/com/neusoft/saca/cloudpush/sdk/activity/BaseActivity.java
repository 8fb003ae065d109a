package com.neusoft.saca.cloudpush.sdk.activity;

import android.app.Activity;

/**
 * Base of the SDK's screens.
 */
public class BaseActivity extends Activity {
}
