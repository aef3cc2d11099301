package app.image.codec2;

/**
 * Box carrying the idat type; instances are only built and never attached to the tree.
 */
final class PropertyContainerBox extends Box {
    PropertyContainerBox() {
        header = new BoxHeader();
        header.type = 0x69646174;
    }
}
