/*
 * Integer range with start and length; end is start plus length, so Span(3, 4) ends at 7.
 */
package app.sound.synth;

final class Span {
    final int start;
    final int length;
    final int end;

    Span(int start, int length) {
        this.start = start;
        this.length = length;
        this.end = length + start;
    }
}
