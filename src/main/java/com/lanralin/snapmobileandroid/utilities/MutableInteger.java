package com.lanralin.snapmobileandroid.utilities;

/**
 * This is a holder class
 * to store an int value
 * by reference.
 */
public class MutableInteger {

    /**
     * The field is public and mutable, so every holder of the same instance sees a change.
     */
    public int value;

    public MutableInteger(int value) {
        this.value = value;
    }
}
