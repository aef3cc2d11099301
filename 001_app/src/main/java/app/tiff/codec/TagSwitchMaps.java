/*
 * Declares an empty package-private final class with no members.
 */
package app.tiff.codec;

final class TagSwitchMaps {
}
