package org.jpedal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the text decoder marks up on a page while it extracts text: the areas of the text runs with
 * their colours, fonts, sizes, the shapes, fills, strokes and images met, names and links.
 */
public final class MarkupConstants {

    /** starts a group of marked text in extracted text: the marker, four values, then the text */
    public static final String MARKER = "\uE000";

    public List<Object> areas = new ArrayList<>();
    public List<Object> colors = new ArrayList<>();
    public List<Object> fonts = new ArrayList<>();
    public List<Object> sizes = new ArrayList<>();
    public List<Object> shapes = new ArrayList<>();
    public List<Object> fills = new ArrayList<>();
    public List<Object> strokes = new ArrayList<>();
    public List<Object> images = new ArrayList<>();
    public List<Object> names = new ArrayList<>();
    public List<Object> links = new ArrayList<>();

    /** starts again for a new page */
    public void flush() {
        // Each list is replaced rather than cleared, so a list taken before flush keeps the
        // previous page's values.
        areas = new ArrayList<>();
        colors = new ArrayList<>();
        fonts = new ArrayList<>();
        sizes = new ArrayList<>();
        shapes = new ArrayList<>();
        fills = new ArrayList<>();
        strokes = new ArrayList<>();
        images = new ArrayList<>();
        names = new ArrayList<>();
        links = new ArrayList<>();
    }
}
