package com.obvelor.lisa.vse;

/**
 * A special class to hold representation of transition points.  The
 * user sets the ThinkScale value and the delay. The offset is left
 * alone.
 */
final class TransitionPoint {
  private String delay;
  private int thinkScale;

  TransitionPoint(String delay, int thinkScale) {
    this.delay = delay;
    this.thinkScale = thinkScale;
  }

  /**
   * The delay text is parsed on every call. Text that fromTSString cannot parse yields null, and
   * unboxing that null throws.
   */
  long getDelay() {
    return ThinkScaleCompanion.fromTSString(this.delay);
  }

  String getDelayText() {
    return this.delay;
  }

  void setDelayText(String delay) {
    this.delay = delay;
  }

  int getThinkScale() {
    return this.thinkScale;
  }

  void setThinkScale(int scale) {
    this.thinkScale = scale;
  }
}
