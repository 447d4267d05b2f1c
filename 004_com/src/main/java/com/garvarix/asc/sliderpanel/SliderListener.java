package com.garvarix.asc.sliderpanel;

import java.util.EventListener;

/** Told when a slider panel slides in or out; the argument is the slider's orientation. */
public interface SliderListener extends EventListener
{
    void sliderWillBecomeVisible(int orientation);

    void sliderShown(int orientation);

    void sliderWillBecomeInvisible(int orientation);

    void sliderHidden(int orientation);

    void sliderAnimationStarted(int orientation);

    void sliderAnimationStoped(int orientation);
}
