// Stand-in for the CSJ SDK's ad load type (obfuscated f3.v_2).
package f3;

public enum v_2 {
    PRELOAD, LOAD
}
