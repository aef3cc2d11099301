/*
 * A box whose body is eight 32-bit words taken from the float fields A to H, in that order.
 */
package app.image.codec2;

import image.decode.ByteStore;

final class MatrixBox extends Box {
    float matrixA;
    float matrixB;
    float matrixC;
    float matrixD;
    float matrixE;
    float matrixF;
    float matrixG;
    float matrixH;

    MatrixBox() {
        // Every field defaults to 1 except E and G, which default to 0.
        this.matrixA = 1.0F;
        this.matrixB = 1.0F;
        this.matrixC = 1.0F;
        this.matrixD = 1.0F;
        this.matrixE = 0.0F;
        this.matrixF = 1.0F;
        this.matrixG = 0.0F;
        this.matrixH = 1.0F;
        this.header = new BoxHeader();
        this.header.type = 1668047216;
    }

    @Override
    final void write(ByteStore store) {
        int pos = this.header.beginBox(store);
        // Each float is truncated toward zero before writing, so 1.9F writes 1 and -0.5F writes 0.
        store.writeInt((int)this.matrixA);
        store.writeInt((int)this.matrixB);
        store.writeInt((int)this.matrixC);
        store.writeInt((int)this.matrixD);
        store.writeInt((int)this.matrixE);
        store.writeInt((int)this.matrixF);
        store.writeInt((int)this.matrixG);
        store.writeInt((int)this.matrixH);
        this.header.endBox(store, pos);
    }
}
