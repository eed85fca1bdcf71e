/*
 * Holds one process-wide role string and reports whether it equals the admin role, ignoring case.
 */
package com.tw.beldelio;

public class Role {

    public static final String ADMIN = "admin";
    public static String role = "";

    public static boolean isAdmin() {

        if (Role.role.equalsIgnoreCase(ADMIN)) {
            return true;
        }

        return false;
    }

}
