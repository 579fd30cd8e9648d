// Stand-in for the CSJ SDK's mediation privacy config type (obfuscated m3.b_2).
package m3;

public interface b_2 {
}
