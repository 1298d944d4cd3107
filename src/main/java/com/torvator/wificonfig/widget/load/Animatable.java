package com.torvator.wificonfig.widget.load;

/**
 * FRAME_DURATION uses integer division, so 1000 / 60 gives 16 ms.
 */
public interface Animatable extends android.graphics.drawable.Animatable {
    /** Default animation duration */
    int ANIMATION_DURATION = 250;
    /** Default animation frame duration */
    int FRAME_DURATION = 1000  / 60;
}
