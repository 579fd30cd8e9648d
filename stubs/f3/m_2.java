// Stand-in for the CSJ SDK's location value (obfuscated f3.m_2).
package f3;

public interface m_2 {
    double getLatitude();

    double getLongitude();
}
