package de.rendavia.mticket.modelutils;

/**
 * Helper class to map field roles to names and vice a versa.
 */
public class FieldRoleMapper {

    /**
     * Shared by both directions. Changing it changes every role, and roles built earlier will no
     * longer map back.
     */
    private static final String PREFIX_CUSTOMER = "customer_";

    private FieldRoleMapper() {
        // do not instantiate
    }

    /**
     * Convert a field name to a corresponding role using the heuristic, that the role is equal to
     * the name prepended by {@link #PREFIX_CUSTOMER}.
     */
    public static String nameToRole(String fieldname) {
        if(fieldname == null) {
            return null;
        }
        // For example, "email" becomes "customer_email".
        return PREFIX_CUSTOMER + fieldname;
    }

    /**
     * Opposite to {@link #nameToRole(String)}. Returns the name corresponding to the role. Only
     * works for roles of the form {@link #PREFIX_CUSTOMER} + fieldname. Returns null otherwise.
     */
    public static String roleToName(String role) {
        if(role == null) {
            return null;
        }
        if(!role.startsWith(PREFIX_CUSTOMER)) {
            return null;
        }
        // For example, "customer_email" becomes "email", and a bare "customer_" becomes "".
        return role.substring(PREFIX_CUSTOMER.length());
    }
}
