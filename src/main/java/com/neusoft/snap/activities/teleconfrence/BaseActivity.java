package com.neusoft.snap.activities.teleconfrence;

import com.neusoft.nmaf.base.NmafFragmentActivity;

/**
 * Base of the conference screens and of the small picker screens built like them; everything
 * shared comes from NmafFragmentActivity.
 */
public class BaseActivity extends NmafFragmentActivity {
}
