/*
 * Holds an on/off switch together with an integer level.
 */
package app.image.codec2;

final class Flag
{
    boolean enabled;
    int level;
}
