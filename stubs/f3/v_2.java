// Stand-in for the CSJ SDK (obfuscated f3 name, as the adapter calls it): the ad slot's load type.
package f3;

public enum v_2 {
    PRELOAD,
    LOAD
}
