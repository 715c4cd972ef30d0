/*
 * Bundles one shelf change for transfer: the shelf record, the user-to-shelf link with its
 * priority, the shelf's book links and a bitmask of update kinds. The full constructor describes a
 * newly added shelf with an empty book list.
 */
package com.syvozo.api;

import java.util.ArrayList;
import java.util.List;

import com.syvozo.common.Consts;

public class ShelfUpdate {
	public int update_flags;
	public Shelf shelf;
	public ShelfRef user_to_shelf;
	public List<BookRef> shelf_to_book;

	public ShelfUpdate() {
	}

	public ShelfUpdate(
			Long shelf_id, String name, Integer color,
			String shelf_description, Integer shelf_type,
			Integer staff_ranking, Integer shelf_status, Long user_id,
			Integer shelf_priority, String creator_nick_name, String creator_email, String creator_full_name, String creator_thumb_url, String creator_photo_url) {
		shelf = new Shelf(shelf_id, shelf_status, creator_nick_name, creator_email, creator_full_name, creator_thumb_url, creator_photo_url, name, color, shelf_description, shelf_type,
				staff_ranking);
		user_to_shelf = new ShelfRef(user_id, shelf_id, shelf_priority);
		shelf_to_book = new ArrayList<BookRef>(0);
		// Only the add bit is set: 1 << 2 gives a mask of 4.
		update_flags = 1 << Consts.SHELF_UPDATE_BIT_ADD;
	}
}
