/*
 * Writes a fixed handler box: a zero word, the handler type code, three zero words and the handler
 * name string, framed by the header's beginBox and endBox.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class HandlerBox extends Box {
    private String handlerName = "";
    private int handlerType = 0x70696374;

    HandlerBox() {
        header = new BoxHeader();
        header.type = 0x68646C72;
        header.extended = true;
    }

    @Override
    final void write(ByteStore byteStore) {
        int start = header.beginBox(byteStore);
        byteStore.writeInt(0);
        byteStore.writeInt(this.handlerType);
        for (int i = 0; i < 3; i++) {
            byteStore.writeInt(0);
        }
        byteStore.writeString(this.handlerName);
        header.endBox(byteStore, start);
    }
}
