package com.neusoft.snap.base;

import com.neusoft.nmaf.base.NmafFragmentActivity;

/**
 * Base of the app's own screens. The loading dialog, getActivity() and the IM lifecycle come from
 * NmafFragmentActivity; helpers that run on any activity test for this class before they show or
 * hide the loading dialog.
 */
public class SnapBaseActivity extends NmafFragmentActivity {
}
