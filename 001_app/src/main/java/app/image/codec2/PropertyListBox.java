package app.image.codec2;

/**
 * Property list box holding the property container and the associations.
 */
final class PropertyListBox extends Box {
    PropertyListBox() {
        header = new BoxHeader();
        header.type = 0x69707270;
    }
}
