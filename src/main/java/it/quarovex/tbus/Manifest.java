/*
 * Holds the map-receive permission name as a string constant.
 */
package it.quarovex.tbus;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String MAPS_RECEIVE="it.quarovex.tbus.permission.MAPS_RECEIVE";
    }
}
