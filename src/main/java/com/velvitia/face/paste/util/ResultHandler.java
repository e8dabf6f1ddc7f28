/*
 * Receives an edit state through setEditor and an int index through setIndex.
 */
package com.velvitia.face.paste.util;

public interface ResultHandler{
	public void setEditor(FaceEditState edit);
	public void setIndex(int index);
}
