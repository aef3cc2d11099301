/*
 * Supplies a BufferedImage; ObjectStore holds one under id 19.
 */
package org.jpedal.store;

import java.awt.image.BufferedImage;

public interface ColorValue {
    BufferedImage getImage();
}
