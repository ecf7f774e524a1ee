/*
 * Getter and setter pair for one boolean flag on an implementing object.
 */
package dev.verdant.layers.compat;

public interface DhEighthSource {
    boolean geostep$eighths();

    void geostep$eighths(boolean value);
}
