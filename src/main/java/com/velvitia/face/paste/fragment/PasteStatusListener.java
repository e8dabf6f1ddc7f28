/*
 * Status callbacks that carry an index, a message string and a shown or hidden flag.
 */
package com.velvitia.face.paste.fragment;

public interface PasteStatusListener {
	public void onIndex(int index);
	public void onMessage(String msg);
	public void onToggled(boolean shown);
}
