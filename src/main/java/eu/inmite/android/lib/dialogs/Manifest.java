/*
 * Declares one permission-name string constant, nested inside a permission class.
 */
package eu.inmite.android.lib.dialogs;

public final class Manifest 
{
    public static final class permission 
    {
        public static final java.lang.String C2D_MESSAGE="com.norraria.android.backupgenie.permission.C2D_MESSAGE";
    }
}
