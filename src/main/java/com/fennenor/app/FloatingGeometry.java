/*
 * Helpers that place a floating view along one screen axis as a 0 to 1 fraction inside a margin,
 * and size it from a video's top half with the aspect kept between 100:239 and 239:100.
 */
package com.fennenor.app;

final class FloatingGeometry {
  private FloatingGeometry() {}

  static float clamp(float value, float minimum, float maximum) {
    // A maximum below the minimum collapses to the minimum.
    return Math.max(minimum, Math.min(value, Math.max(minimum, maximum)));
  }

  static float position(float fraction, int screen, int size, int margin) {
    float range = Math.max(0, screen - size), inset = Math.min(margin, range / 2f);
    return inset + clamp(fraction, 0f, 1f) * Math.max(0f, range - 2f * inset);
  }

  static float fraction(float location, int screen, int size, int margin) {
    float range = Math.max(0, screen - size), inset = Math.min(margin, range / 2f), usable = range - 2f * inset;
    // With no usable travel the result is 1; screen 100, size 90, margin 8 gives range 10, inset
    // 5, usable 0.
    return usable > 0f ? clamp((location - inset) / usable, 0f, 1f) : 1f;
  }

  static int topHalfHeight(int videoHeight) {
    return Math.max(1, (videoHeight + 1) / 2);
  }

  static int[] aspect(int videoWidth, int videoHeight) {
    int width = Math.max(1, videoWidth), height = topHalfHeight(videoHeight);
    if ((long) width * 239 < (long) height * 100) return new int[] {100, 239};
    if ((long) width * 100 > (long) height * 239) return new int[] {239, 100};
    return new int[] {width, height};
  }

  static float scale(int videoWidth, int videoHeight, int cameraWidth, int cameraHeight) {
    return Math.min(Math.max(1, cameraWidth) / (float) Math.max(1, videoWidth),
        Math.max(1, cameraHeight) / (float) topHalfHeight(videoHeight));
  }
}
