/*
 * Declares a utility class with no fields or methods.
 */
package com.velvitia.face.paste.util;

public class EmptyUtil {
}
