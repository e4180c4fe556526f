// Stand-in for XXPermissions' result callback (library not served by any registry here).
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    /** Some were granted; all is true when every requested permission was. */
    void onGranted(List<String> permissions, boolean all);

    /** Some were denied; never is true when one of them may not be asked again. */
    void onDenied(List<String> permissions, boolean never);
}
