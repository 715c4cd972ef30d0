/*
 * Exposes a genre's id, name and integer type, regular or featured.
 */
package com.syvozo.android.model.interfaces;

public interface IGenre {

    public static final int GENRE_TYPE_REGUALR = 1;

    public static final int GENRE_TYPE_FEATURED = 2;

    String getId();

    int getType();

    String getName();
}
