package android.util;

/**
 * Stand-in for a Vivo phone's framework class, which exists only on those devices. Whoever plays
 * the device (the start, a test) sets the features it has (0x20: a notch); by default none.
 */
public class FtFeature {

    public static int features = 0;

    public static boolean isFeatureSupport(int mask) {
        return (features & mask) != 0;
    }
}
