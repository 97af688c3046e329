package com.velnenor.sonyselect;

import com.velnenor.sonyselect.api.content.Item;

/** The example app's own item class, filled from an item's stored JSON. */
public class Game extends Item {
    public String title;
    public double rating;
}
