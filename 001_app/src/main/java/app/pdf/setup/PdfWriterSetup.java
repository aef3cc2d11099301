package app.pdf.setup;

/**
 * Made by each PdfImageWriter constructor and then dropped; the writer needs nothing from it, and the
 * first commit shows no other work for it, so it holds none.
 */
public final class PdfWriterSetup {
}
