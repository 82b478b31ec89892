/*
 * Holds custom permission name strings as constants in a nested class, so callers refer to them
 * instead of repeating literals.
 */
package com.gardatra.groups;

public final class PermissionConstants {


    public final static class Permissions {
        public static final String MAPS_RECEIVE = "com.gardatra.lookle.permission.MAPS_RECEIVE";
        public static final String INCOMING_CALL = "com.gardatra.groups.permission.INCOMING_CALL";
        public static final String RECEIVE_MSG = "com.gardatra.groups.permission.RECEIVE_MSG";
    }

}
