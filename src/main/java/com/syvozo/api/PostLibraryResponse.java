/*
 * Reply listing shelf id changes, each pairing an old shelf id with the id that replaces it.
 */
package com.syvozo.api;

import java.util.List;

public class PostLibraryResponse {
    public List<ShelfIdUpdate> shelfIdUpdates;

    public static class ShelfIdUpdate {
        public Long old_shelf_id;
        public Long new_shelf_id;

        /**
         * No-argument constructor, used when deserializing to create the object before its fields
         * are set.
         */
        public ShelfIdUpdate() {

        }

        public ShelfIdUpdate(Long old_shelf_id, Long new_shelf_id) {
            this.old_shelf_id = old_shelf_id;
            this.new_shelf_id = new_shelf_id;
        }
    }
}
