package com.lanralin.instavoip.android.softphone.utils;

import java.util.Stack;

public class CallStack extends Stack<Integer> {
    /**
     * Move an already pushed number to the top of the stack, or just add it
     */
    private static final long serialVersionUID = -5586503311870596411L;

    /**
     * Keeps each line id at most once. Pushing 2 onto [1, 2, 3] gives [1, 3, 2].
     */
    @Override
    public Integer push(Integer item) {
        // remove the item if it is already in the stack
        removeElement(item);
        // now add it (to the top)
        return super.push(item);
    }
}
