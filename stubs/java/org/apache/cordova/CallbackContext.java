/* Stand-in for Apache Cordova (no plain jar of it is served): the way back to the JavaScript call
 * of a plugin action. The app's plugin answers none, so it is only the type execute takes. */
package org.apache.cordova;

public class CallbackContext {
}
