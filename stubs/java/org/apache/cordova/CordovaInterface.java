/* Stand-in for Apache Cordova (no plain jar of it is served): what a plugin sees of its host. */
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
