/*
 * Receives the index the paste-mode hit test selects whenever the selection changes.
 */
package com.velvitia.face.paste.facepoint;

public interface FacePointHitListener {
	public void onFacePointHit(int pointIndex);
}
