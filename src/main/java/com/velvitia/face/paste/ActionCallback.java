/*
 * Callback type with one method that takes no arguments and returns nothing.
 */
package com.velvitia.face.paste;

public interface ActionCallback {
	public abstract void call();

}
