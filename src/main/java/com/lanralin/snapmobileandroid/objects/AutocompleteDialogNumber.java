/*
 * Holds a number string paired with a drawable image; both are set only in the constructor and
 * read back through the getters.
 */
package com.lanralin.snapmobileandroid.objects;

import android.graphics.drawable.Drawable;

public class AutocompleteDialogNumber {

    private String number;
    private Drawable image;

    public AutocompleteDialogNumber(String number, Drawable image){
        this.number = number;
        this.image = image;
    }

    public String getNumber(){
        return number;
    }

    public Drawable getImage(){
        return image;
    }

}
