module com.idrsolutions.jpedal {
    // java.desktop supplies the AWT and Swing classes that the viewer and the display list draw
    // with.
    requires java.desktop;
    requires java.management;
    requires java.net.http;
    requires java.xml;
    requires java.rmi;
    requires dec;
    requires org.apache.pdfbox.jbig2;
    requires org.apache.fontbox;
    requires org.apache.pdfbox;
    requires org.apache.pdfbox.io;
    // FontBox logs through it; it is resolved only when named here
    requires org.apache.commons.logging;
}
