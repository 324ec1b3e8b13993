package app.color;

import android.graphics.Color;

public abstract class ColorUtils {
    // perceived brightness, 0 (darkest) - 255 (lightest); above 130 counts as light
    public static boolean isLight(int color) {
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);
        // Weights sum to 1, so white scores 255 and black 0.
        return Math.sqrt(R * R * .241 + G * G * .691 + B * B * .068) > 130.0;
    }
}
