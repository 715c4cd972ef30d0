/*
 * Shelf of books: its metadata, an ordered book list, per-user permission checks and conversion to
 * and from ContentValues rows. Every permission helper is built from two inputs: whether
 * creator_email matches the current user's email from UserAgent, and how the numeric shelf_type
 * compares with the ShelfType codes. Edits to the book list go through getBookIndex and
 * deleteBook, so moving a book inside addBook depends on canRemoveItems. Colors pass through
 * getShelfColor against the fixed COLORS palette both when a row is written and when it is read.
 */
package com.syvozo.api;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.syvozo.android.model.UserAgent;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect(
        getterVisibility=JsonAutoDetect.Visibility.NONE,
        isGetterVisibility=JsonAutoDetect.Visibility.NONE
)
public class Shelf {
    /**
     * Count and fixed positions of the two system shelves; the last system index is the same as
     * WE_RECOMMEND_SHELF_INDEX.
     */
    public static final int NUM_SYSTEM_SHELVES = 2;
    public static final int MY_BOOKS_SHELF_INDEX = 0;
    public static final int WE_RECOMMEND_SHELF_INDEX = 1;
    public static final int LAST_SYSTEM_SHELF_INDEX = WE_RECOMMEND_SHELF_INDEX;

    /**
     * The only colors getShelfColor keeps. Color.rgb sets full alpha, so each entry is a negative
     * int whose top byte is 0xFF.
     */
    public static final int[] COLORS = new int[] {
            Color.rgb(102,51,51),

            Color.rgb(154,16,16),

            Color.rgb(209,25,25),

            Color.rgb(145,69,7),

            Color.rgb(18,100,10),

            Color.rgb(44,168,23),

            Color.rgb(39,165,152),

            Color.rgb(33,108,113),

            Color.rgb(26,78,142),

            Color.rgb(54,133,222),

            Color.rgb(117,29,146),

            Color.rgb(180,52,203),

            Color.rgb(241,182,4),

            Color.rgb(148,148,37),

            Color.rgb(249,80,6),

            Color.rgb(255,153,51),
    };

    /**
     * Numeric codes stored in shelf_type; the is* checks compare shelf_type with getType().
     */
    public enum ShelfType {
        ShelfTypePrivate(10),
        ShelfTypeRecentlyOpened(11),
        ShelfTypeRecentlyAdded(12),
        ShelfTypeSuggestions(13),
        ShelfTypeShared(20),
        ShelfTypeMyBooks(40);

        private int value;


        private ShelfType(int value) {
            this.value = value;
        }

        public int getType() {
            return value;
        }

    };


    public Long shelf_id = null;
    public Integer shelf_priority = null;
    public List<Book> shelf_to_book = null;

    public Integer shelf_type = null;
    public Integer color = null;

    public String name = null;

    public String creator_nick_name = null;

    public String creator_full_name = null;

    public String creator_email = null;

    public String shelf_description = null;

    public String creator_photo_url = null;

    public String creator_thumb_url = null;
    public Integer shelf_status;

    public Integer staff_ranking = null;

    /**
     * Flags kept out of JSON by JsonIgnore and stored in rows as 1 or 0.
     */
    @JsonIgnore
    public Boolean is_dirty = null;

    @JsonIgnore
    public Boolean is_book_dirty = null;

    /**
     * Puts only the non-null fields and never writes shelf_priority or the book list; color is
     * normalized through getShelfColor before it is stored.
     */
    public ContentValues getContentValues() {
        ContentValues b = new ContentValues();

        if(shelf_id != null) { b.put("shelf_id", shelf_id); }

        if(name != null) { b.put("name", name); }
        if(color != null) { b.put("color", getShelfColor(color)); }
        if(shelf_description != null) { b.put("shelf_description", shelf_description); }

        if(creator_email != null) { b.put("creator_email", creator_email); }
        if(creator_nick_name != null) { b.put("creator_nick_name", creator_nick_name); }
        if(creator_full_name != null) { b.put("creator_full_name", creator_full_name); }
        if(creator_thumb_url != null) { b.put("creator_thumb_url", creator_thumb_url); }
        if(creator_photo_url != null) { b.put("creator_photo_url", creator_photo_url); }

        if(shelf_type != null) { b.put("shelf_type", shelf_type); }
        if(staff_ranking != null) { b.put("staff_ranking", staff_ranking); }
        if(shelf_status != null) { b.put("shelf_status", shelf_status); }

        if(is_dirty != null) {
            b.put("is_dirty", is_dirty ? 1 : 0);
        }
        if(is_book_dirty != null) {
            b.put("is_book_dirty", is_book_dirty ? 1 : 0);
        }
        return b;
    }

    public Shelf() {
        shelf_to_book = new ArrayList<Book>();
    }

    /**
     * The row must contain color, is_dirty and is_book_dirty, because each getAsInteger result is
     * unboxed. Color is normalized, and any other missing column leaves its field null.
     */
    public Shelf(ContentValues data) {
        this();

        shelf_id = data.getAsLong("shelf_id");
        name = data.getAsString("name");
        color = Shelf.getShelfColor(data.getAsInteger("color"));
        shelf_description = data.getAsString("shelf_description");
        creator_email = data.getAsString("creator_email");
        creator_nick_name = data.getAsString("creator_nick_name");
        creator_full_name = data.getAsString("creator_full_name");
        creator_thumb_url = data.getAsString("creator_thumb_url");
        creator_photo_url = data.getAsString("creator_photo_url");

        shelf_type = data.getAsInteger("shelf_type");
        staff_ranking = data.getAsInteger("staff_ranking");
        shelf_status = data.getAsInteger("shelf_status");
        is_dirty = data.getAsInteger("is_dirty") == 1;
        is_book_dirty = data.getAsInteger("is_book_dirty") == 1;
    }

    /**
     * Does not call this(), so shelf_to_book stays null until a list is assigned; color is stored
     * as given, without getShelfColor.
     */
    public Shelf(Long shelf_id, Integer shelf_status, String creator_nick_name, String creator_email,
                 String creator_full_name, String creator_thumb_url, String creator_photo_url,
                 String name, Integer color, String shelf_description, Integer shelf_type, Integer staff_ranking) {
        this.shelf_id = shelf_id;
        this.shelf_status = shelf_status;
        this.creator_email = creator_email;
        this.creator_full_name = creator_full_name;
        this.creator_nick_name = creator_nick_name;
        this.creator_photo_url = creator_photo_url;
        this.creator_thumb_url = creator_thumb_url;
        this.name = name;
        this.color = color;
        this.shelf_description = shelf_description;
        this.shelf_type = shelf_type;
        this.staff_ranking = staff_ranking;
    }

    /**
     * Goes through the no-argument constructor, so the shelf starts with an empty book list; color
     * is stored as given.
     */
    public Shelf(Long pshelf_id, Integer ptype, Integer pcolor, String pname, String pdescription) {
        this();

        this.shelf_id = pshelf_id;
        this.shelf_type = ptype;
        this.color = pcolor;

        this.name = pname;
        this.shelf_description = pdescription;
    }

    /**
     * Moves or inserts a book. Any copy with the same book_id is removed first; then a non-zero
     * index at or past the size appends, and any other index inserts, with 0 putting the book at
     * the front. Example: moving the book at 1 to 3 in a four-book shelf removes it, leaving size
     * 3, and 3 >= 3 appends it at position 3. The removal only happens when canRemoveItems holds,
     * and a negative index throws.
     */
    public void addBook(Book book, int index) {
        int bookCurrentLoc = getBookIndex(book.book_id);

        if (bookCurrentLoc >= 0) { //indicates book is on shelf. remove here then add back in
            deleteBook(bookCurrentLoc);
        }
        if(index != 0 && shelf_to_book.size() <= index) {
            shelf_to_book.add(book);
        } else {
            shelf_to_book.add(index, book);
        }
    }

    public void addBook(Book book) {
        shelf_to_book.add(book);
    }

    /**
     * Removes only when the current user owns the shelf and the index is below the size; otherwise
     * returns false.
     */
    public boolean deleteBook(int index) {
        boolean didDeleteOccur = false;

        if(canRemoveItems() && (shelf_to_book.size() > index)) {
            shelf_to_book.remove(index);
            didDeleteOccur = true;
        }

        return didDeleteOccur;
    }

    /**
     * Finds the entry through Book's equals and does no ownership check, unlike the index variant.
     */
    public boolean deleteBook(Book book) {
        return shelf_to_book.remove(book);
    }

    /**
     * Stops at the first match; the break also keeps the loop from iterating over the list it just
     * changed, which would throw ConcurrentModificationException.
     */
    public boolean deleteBook(Long book_id) {
        boolean didDeleteOccur = false;
        for(Book book : shelf_to_book) {
            if(book.book_id.equals(book_id)) {

                deleteBook(book);

                didDeleteOccur = true;
                break;
            }
        }
        return didDeleteOccur;
    }

    /**
     * Returns null for an index at or past the end; a negative index throws.
     */
    public Book getBook(int bookIndex) {
        return (shelf_to_book.size() > bookIndex) ? shelf_to_book.get(bookIndex) : null;
    }

    public boolean hasBook(Long book_id) {
        for(Book book : shelf_to_book) { if(book.book_id.equals(book_id)) { return true; } }
        return false;
    }

    /**
     * Returns the position of the first book whose book_id equals the argument, or -1 if none
     * does; every book on the shelf must have a non-null book_id.
     */
    public int getBookIndex(Long book_id) {
        int index = 0;
        for(Book book : shelf_to_book) {
            if(book.book_id.equals(book_id)) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Equality uses shelf_id alone. The argument must be a Shelf or null, and a non-null argument
     * needs a non-null shelf_id.
     */
    @Override
    public boolean equals(Object o) {
        Shelf shelf = (Shelf)o;
        return (shelf != null) && shelf.shelf_id.equals(this.shelf_id);
    }

    /**
     * Compares against the current user's email, so creator_email must be non-null.
     */
    private boolean isOwnedByUser() {
        return (this.creator_email.equals(UserAgent.user.email));
    }

    /**
     * Comparing shelf_type with int codes unboxes the Integer, so these checks require shelf_type
     * to be set.
     */
    public boolean isMovable() {  return isPrivate() || isShared();   }
    public boolean isRemovable() {  return isMovable();   }
    public boolean isPropertiesEditable() { return this.isEditable();   }
    public boolean isExternalShelf() { return !this.isOwnedByUser();   }
    public boolean isSuggestionsShelf() { return shelf_type == ShelfType.ShelfTypeSuggestions.getType();   }
    public boolean isMyBooksShelf() {  return shelf_type == ShelfType.ShelfTypeMyBooks.getType();   }
    public boolean isShareable() {  return this.isOwnedByUser() && isPrivate(); }
    public boolean isPublishable() {  return this.isOwnedByUser() && isPrivate(); }

    public boolean isEditable() {  return this.isOwnedByUser(); }

    public boolean isShared() {  return shelf_type == ShelfType.ShelfTypeShared.getType();   }

    public boolean isPrivate() {  return shelf_type == ShelfType.ShelfTypePrivate.getType();   }

    public Drawable shelfImage() {
        return null;
    }

    public boolean canRemoveItems()  { return this.isOwnedByUser(); }
    public boolean canMoveItems()  { return this.isOwnedByUser() && (!this.isMyBooksShelf()); }
    public boolean canAddItems()   { return this.isOwnedByUser() && (!this.isMyBooksShelf()) && (!this.isSuggestionsShelf()); }
    public boolean canGet()   { return true; }

    /**
     * Boxes the palette into a list and keeps a color found in it. A color lacking only its alpha
     * byte is matched by subtracting 2^24: 0x663333 (6697779) minus 16777216 gives -10079437,
     * which equals Color.rgb(102,51,51). Any other value becomes COLORS[0].
     */
    public static int getShelfColor(int shelfColor) {
        ArrayList<Integer> colors = new ArrayList<Integer>();
        for(int color : COLORS ) {
            colors.add(color);
        }
        if (!colors.contains(shelfColor)) {
            if (colors.contains(shelfColor-((int) Math.pow(2, 24)))) {
                shelfColor -= ((int) Math.pow(2, 24));
            } else {
                shelfColor = COLORS[0];
            }
        }

        return shelfColor;
    }
}
