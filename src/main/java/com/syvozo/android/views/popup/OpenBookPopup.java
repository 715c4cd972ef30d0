/*
 * Shows a book's details in a popup beside the tapped view and turns the user's button choice into
 * a call on a listener. attach puts a click handler on Info.view, and each tap builds a new popup
 * through show. onShow copies the book's cover, text fields and price into the views and hides the
 * buttons that the Info flags exclude. A click on a visible button records an Action and dismisses
 * the popup. The dismiss handler that attach supplied then reads getResult and calls the matching
 * listener method, and a dismissal with no button click calls nothing.
 */
package com.syvozo.android.views.popup;

import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvozo.R;
import com.syvozo.android.FontsOverride;
import com.syvozo.android.TbxApplication;
import com.syvozo.android.views.BookCoverManager;
import com.syvozo.api.Book;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OpenBookPopup extends CommonPopup implements View.OnClickListener {
    /**
     * Receives the chosen action after the popup closes, and every method gets the same Info the
     * popup was attached with.
     */
    public interface OpenBookPopupListener {
        void onRead(Info info);

        void onMoveTo(Info info);

        void onDelete(Info info);

        void onShare(Info info);
        
        void onHistory(Info info);
        
        void onGet(Info info);
    }

    /**
     * One value per listener method, and attach maps each value to the method of the same name.
     */
    public enum Action {
        Read, MoveTo, Delete, Share, History, Get
    }

    /**
     * Bundles the view that opens the popup, the book to show and which buttons to offer; onShow
     * and attach read its public fields directly.
     */
    public static class Info {
        public View view;
        public Book book;
        public boolean showReadButton;
        public boolean showMoveToButton;
        public boolean showDeleteButton;
        public boolean showShareButton;
        public boolean showHistoryButton;
        public boolean showGetButton;
        /**
         * When false, the move button is relabelled with the copy string instead of keeping its
         * layout text.
         */
        public boolean isEditableShelf;

        public Info(View view, Book book, boolean showReadButton,
                boolean showMoveToButton, boolean showDeleteButton,
                boolean showShareButton, boolean showHistoryButton, boolean showGetButton,
                boolean isEditableShelf) {
            super();
            this.view = view;
            this.book = book;
            this.showReadButton = showReadButton;
            this.showMoveToButton = showMoveToButton;
            this.showDeleteButton = showDeleteButton;
            this.showShareButton = showShareButton;
            // the history button is always hidden, regardless of the argument
            this.showHistoryButton = false;
            this.showGetButton = showGetButton;
            this.isEditableShelf = isEditableShelf;
        }
    }

    private Info info;
    /**
     * Stays null until a button is clicked, so a popup closed any other way reports no action.
     */
    private Action popupAction;
    private ImageView bookCoverImage;
    private TextView bookTitle;
    private TextView bookAuthor;
    private TextView bookPublicationDate;
    private TextView bookNumberOfPages;
    private TextView bookPrice;
    private TextView bookDescription;
    private Button readBtn;
    private Button downloadingBtn;
    private CharSequence readBtnText;
    private Button moveToBtn;
    private Button deleteBtn;
    private Button shareBtn;
    private Button historyBtn;
    private Button getBtn;

    public Info getInfo() {
        return info;
    }

    public Action getResult() {
        return popupAction;
    }

    public OpenBookPopup(Info info, View anchorView,
            PopupWindow.OnDismissListener listener) {
        super(anchorView, listener);

        this.info = info;

        // Every child view below is looked up in this inflated root, so a missing id leaves a
        // field null and the typeface calls that follow throw.
        ViewGroup layout = (ViewGroup) setContentView(R.layout.popup_open_book);

        bookCoverImage = (ImageView) layout
                .findViewById(R.id.popup_book_cover);
        bookTitle = (TextView) layout.findViewById(R.id.popupTitle);
        bookAuthor = (TextView) layout.findViewById(R.id.popup_author);
        bookPublicationDate = (TextView) layout
                .findViewById(R.id.popup_pubication_date);
        bookNumberOfPages = (TextView) layout
                .findViewById(R.id.popup_number_of_pages);
        bookPrice = (TextView) layout.findViewById(R.id.popup_price);
        bookDescription = (TextView) layout
                .findViewById(R.id.popup_description);
        // Lets a long description scroll inside its own TextView.
        bookDescription
                .setMovementMethod(ScrollingMovementMethod.getInstance());

        readBtn = (Button) layout.findViewById(R.id.popup_read_btn);
        readBtn.setTypeface(FontsOverride.appTypeface);
        downloadingBtn = (Button) layout
                .findViewById(R.id.popup_downloading_btn);
        readBtnText = readBtn.getText();
        moveToBtn = (Button) layout.findViewById(R.id.popup_move_to_btn);
        deleteBtn = (Button) layout.findViewById(R.id.popup_delete_btn);

        setTypefaceToAllElements();

        shareBtn = (Button) layout.findViewById(R.id.popupShareBtn);
        historyBtn = (Button) layout.findViewById(R.id.popupHistoryBtn);
        getBtn = (Button) layout.findViewById(R.id.popupGetBtn);
    }

    private void setTypefaceToAllElements() {
        bookTitle.setTypeface(FontsOverride.appTypeface);
        bookAuthor.setTypeface(FontsOverride.appTypeface);
        bookPublicationDate.setTypeface(FontsOverride.appTypeface);
        bookNumberOfPages.setTypeface(FontsOverride.appTypeface);
        bookPrice.setTypeface(FontsOverride.appTypeface);
        bookDescription.setTypeface(FontsOverride.appTypeface);
        readBtn.setTypeface(FontsOverride.appTypeface);
        downloadingBtn.setTypeface(FontsOverride.appTypeface);
        moveToBtn.setTypeface(FontsOverride.appTypeface);
        deleteBtn.setTypeface(FontsOverride.appTypeface);
    }

    @Override
    protected void onShow() {
        super.onShow();

        // Without Info nothing is filled and no button gets a click listener; with Info, its book
        // must be non-null.
        if (info != null) {
            bookCoverImage.setImageBitmap(BookCoverManager
                    .getCover(info.book));

            String title = info.book.title;
            String author = info.book.authors;
            String description = info.book.book_description;
            Calendar publicationDate = info.book.publication_date;
            Integer numOfPages = info.book.num_of_pages;

            // Gives the full English month name and a four-digit year, whatever the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy",
                    Locale.US);

            // Apply the text to the TextViews
            bookTitle
                    .setText(title == null || title.isEmpty() ? "" : title);
            bookAuthor
                    .setText(author == null || author.isEmpty() ? "" : author);
            bookPublicationDate
                    .setText(publicationDate == null ? "" : ""
                            + sdf.format(publicationDate.getTime()));
            bookNumberOfPages.setText(numOfPages == null ? ""
                    : numOfPages + " pages");
            // fromHtml parses the markup and toString drops the styling, so only plain text is
            // shown.
            bookDescription
                    .setText(description == null || description.isEmpty() ? ""
                            : Html.fromHtml(description).toString());
            
            if (!info.isEditableShelf) {
                moveToBtn.setText(R.string.open_book_copy_button);
            }
            
            // In library mode the price line is blank. Otherwise price_usd must be non-null: a
            // zero price shows Free, and a price of 4.5 shows as Price: $0.00 - $4.50.
            if (!TbxApplication.isLibrary()) {
                if (info.book.price_usd.doubleValue() == 0.0d) {
                    bookPrice.setText("Free");
                } else {
                    bookPrice.setText(String.format("Price: $0.00 - $%.2f",
                            info.book.price_usd));
                }
            } else {
                bookPrice.setText("");
            }

            // init buttons
            initButton(readBtn, info.showReadButton);
            // The read and downloading buttons exclude each other, so exactly one of them is
            // offered.
            initButton(downloadingBtn, !info.showReadButton);
            // Move and delete need both their own flag and showReadButton; for example,
            // showMoveToButton true with showReadButton false hides moveToBtn while the
            // downloading button shows.
            initButton(moveToBtn, info.showMoveToButton & info.showReadButton);
            initButton(deleteBtn, info.showDeleteButton & info.showReadButton);
            initButton(shareBtn, info.showShareButton);
            initButton(historyBtn, info.showHistoryButton);
            initButton(getBtn, info.showGetButton);
        }
    }

    /**
     * Visible buttons report to onClick, and hidden ones are removed from the layout with GONE.
     * Nothing here makes a button visible, so when the flag is true the button keeps the
     * visibility its layout gave it.
     */
    private void initButton(Button button, boolean oneMoreCondition) {
        if (oneMoreCondition) {
            button.setOnClickListener(this);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a fresh popup and places it beside anchorView with the default offsets; the listener
     * runs whenever the popup is dismissed.
     */
    public static OpenBookPopup show(Info info, View anchorView,
            PopupWindow.OnDismissListener listener) {
        OpenBookPopup popup = new OpenBookPopup(info, anchorView, listener);
        popup.showNearAnchor();
        return popup;
    }

    public static void attach(final Info info,
            final OpenBookPopupListener listener) {
        info.view.setOnClickListener(new View.OnClickListener() {
            // Set from show's return value and read in onDismiss, which relies on the popup being
            // dismissed only after show has returned.
            OpenBookPopup openBookPopup;

            @Override
            public void onClick(View v) {
                // Every tap builds a new popup, anchored to the tapped view itself.
                openBookPopup = show(info, info.view, new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Action action = openBookPopup.getResult();
                        // Null means the popup closed without a button click.
                        if (action == null) {
                            return;
                        }
                        switch (action) {
                        case Read:
                            listener.onRead(info);
                            break;
                        case MoveTo:
                            listener.onMoveTo(info);
                            break;
                        case Delete:
                            listener.onDelete(info);
                            break;
                        case Share:
                            listener.onShare(info);
                            break;
                        case History:
                            listener.onHistory(info);
                            break;
                        case Get:
                            listener.onGet(info);
                            break;
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity, and any clicked view not matched above yields Get.
        if (v == readBtn) {
            popupAction = Action.Read;
        } else if (v == moveToBtn) {
            popupAction = Action.MoveTo;
        } else if (v == deleteBtn) {
            popupAction = Action.Delete;
        } else if (v == shareBtn) {
            popupAction = Action.Share;
        } else if (v == historyBtn) {
            popupAction = Action.History;
        } else {
            popupAction = Action.Get;
        }
        // Dismissing runs the OnDismissListener, which reads popupAction through getResult, so the
        // action must be set first.
        dismiss();
    }
}
