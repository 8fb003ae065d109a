/*
 * Fixed path of a temporary JPEG under the app root, plus a callback for delivering a path.
 */
package com.neusoft.snap.nanjingwenlian.commontab;

import com.neusoft.snap.config.AppPaths;

public class TempImageConfig {

    public static final String TEMP_IMAGE_PATH = AppPaths.getRootPath() + "/temp.jpg";

    public interface PathCallback {
        void onPathResult(String path);
    }
}
