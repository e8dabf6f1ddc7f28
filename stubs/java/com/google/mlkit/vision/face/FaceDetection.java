// Stand-in for ML Kit com.google.mlkit.vision.face.FaceDetection (face-detection, not served by any
// registry): only the members this app calls. The detector finds no face unless a test hands it
// faces with setFacesForTesting.
package com.google.mlkit.vision.face;

import java.util.ArrayList;
import java.util.List;

public class FaceDetection {
    static List<Face> facesForTesting = new ArrayList<>();

    private FaceDetection() { }

    /**
     * Ignores options; ML Kit builds a detector configured by them.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }

    /** Test only: the faces every detector reports from now on (null or empty: none). */
    public static void setFacesForTesting(List<Face> faces) {
        facesForTesting = faces == null ? new ArrayList<>() : new ArrayList<>(faces);
    }
}
