/*
 * Declares an empty class with no fields or methods.
 */
package com.meldefen.implosion.data;

public class GameData {
}
