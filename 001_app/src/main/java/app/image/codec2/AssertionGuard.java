/*
 * Reads the class's assertion status once, in a static initializer, and takes no action on the
 * result.
 */
package app.image.codec2;

class AssertionGuard
{
    static
    {
        if (!AssertionGuard.class.desiredAssertionStatus())
        {
        }
    }
}
