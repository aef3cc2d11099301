package org.jpedal;

/**
 * Made by each GifWriter constructor and then dropped (its only name in the first commit); the writer
 * needs nothing from it, and the first commit shows no other work for it, so it holds none.
 */
public final class b_2 {
}
