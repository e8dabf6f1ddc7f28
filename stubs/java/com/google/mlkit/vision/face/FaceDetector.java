// Stand-in for ML Kit com.google.mlkit.vision.face.FaceDetector (face-detection, not served by any
// registry): only the members this app calls. process reports the faces set by
// FaceDetection.setFacesForTesting, none by default.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(new ArrayList<>(FaceDetection.facesForTesting));
    }

    /**
     * Does nothing; ML Kit frees the detector's resources here.
     */
    public void close() {
    }
}
