package org.jpedal.document.config;

/**
 * Settings a caller hands to the object store (id 6) for the form handler it sets up.
 */
public final class Configuration {
}
