/*
 * Exposes a single permission name as a public string constant for other code to reference.
 */
package com.zalribex.shakeFree;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
    }
}
