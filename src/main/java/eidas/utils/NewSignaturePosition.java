/*
 * Four sides, left, right, top and bottom, for placing a new signature.
 */
package eidas.utils;

public enum NewSignaturePosition {
    LEFT, RIGHT, TOP, BOTTOM
}
