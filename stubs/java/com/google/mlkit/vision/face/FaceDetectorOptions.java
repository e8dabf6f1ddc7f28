// Stand-in for ML Kit com.google.mlkit.vision.face.FaceDetectorOptions (face-detection, not served
// by any registry): only the members this app calls. The stand-in detector reads no option.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int CONTOUR_MODE_ALL = 2;

    public static class Builder {
        public Builder setPerformanceMode(int mode) { return this; }
        public Builder setLandmarkMode(int mode) { return this; }
        public Builder setContourMode(int mode) { return this; }
        public Builder setMinFaceSize(float size) { return this; }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
