package com.syvozo.api;

import com.syvozo.android.model.interfaces.IGenre;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A store genre as the server sends it: id, type (IGenre.GENRE_TYPE_*) and name.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class Genre implements IGenre {
	public String id;
	public int type;
	public String name;

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}
}
