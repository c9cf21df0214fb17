/*
 * Serializable holder for a list of FavoriteItem entries; the list starts empty and setItems
 * passes its input through Utils.initList.
 */
package com.raldefen.renrotix.internal.favorite.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.renrotix.internal.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FavoritesContent implements JsonSerializable {

	private List<FavoriteItem> items = new ArrayList<>();

	public FavoritesContent() {}

	public List<FavoriteItem> getItems() {
		return items;
	}

	public FavoritesContent setItems(List<FavoriteItem> items) {
		this.items = Utils.initList(items);
		return this;
	}

}
