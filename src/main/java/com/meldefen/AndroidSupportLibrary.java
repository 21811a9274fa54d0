/*
 * Declares an empty public class with no fields or methods.
 */
package com.meldefen;

public class AndroidSupportLibrary {
}
