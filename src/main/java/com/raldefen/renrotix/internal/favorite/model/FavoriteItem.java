package com.raldefen.renrotix.internal.favorite.model;

import com.raldefen.common.core.json.JsonSerializable;

/**
 * An entry of the older favorites file (FavoritesContent): a type and the favorite's name. Read
 * and written through its fields only.
 */
public class FavoriteItem implements JsonSerializable {
	private FavoriteType type;
	private String name;
}
