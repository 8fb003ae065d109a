/* Stand-in for the permission helper library: the permissions of each group PermissionHandler asks for. */
package com.permission.lib.core;

import com.permission.runtime.request.PermissionGroups;

public final class Permissions {
    public static final String[] CAMERA = PermissionGroups.CAMERA;
}
