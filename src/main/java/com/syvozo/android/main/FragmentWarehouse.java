/*
 * Runs the warehouse screen: a books area that switches between a main and a search child
 * fragment, and a sliding drawer that lists shelves by genre or by search text. onCreateView
 * builds the books area at once and starts loading book genres, but the shelves area is wired only
 * on the drawer's first open, so its views and shelvesProgressBar stay null until then. Shelf
 * lists come from background tasks that share activePopulator, so only the most recently started
 * shelf task may fill the container. Shelves are rows in shelvesContainer, and expandedShelf
 * tracks the single expanded one. RefreshContent messages are passed on to both child fragments
 * and to that expanded shelf.
 */
package com.syvozo.android.main;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.syvozo.R;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.interfaces.IGenre;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.views.GenresAdapter;
import com.syvozo.android.views.ShelfView;
import com.syvozo.api.Book;
import com.syvozo.api.Shelf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FragmentWarehouse extends MasterFragment {
    private static final String TAG = "->FragmentWarehouse";

    /**
     * True while the main books fragment is the shown one; booksShowMain and booksShowSearch test
     * it so a repeated call runs no transaction.
     */
    private boolean booksMainFragmentVisible;
    private FragmentWarehouseBooksMain booksMainFragment;
    private FragmentWarehouseBooksSearch booksSearchFragment;
    private ViewGroup drawerContent;
    private ViewGroup shelvesContainer;
    private ProgressBar shelvesProgressBar;
    private GenresAdapter shelvesGenresAdapter;
    /**
     * Holds the shelf task started last; each task sets itself in onPreExecute and acts on its
     * result only if it is still held here.
     */
    private AtomicReference<Object> activePopulator = new AtomicReference<>();
    private EditText booksSearchEdit;
    private ImageButton warehouseSearchButton;
    private EditText shelvesSearchEdit;
    private GenresAdapter booksGenresAdapter;
    private InputMethodManager imm;
    /**
     * The one shelf row shown expanded; the other rows are set to intercept touch events. It is
     * null after clearShelves until the next inflateShelf.
     */
    private ShelfView expandedShelf;
    /**
     * Genre of the last shelf category picked; while null, search results get no Back button.
     */
    private String genreId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(R.layout.warehouse);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The drawer must be set up before hideCategoriesInShelvesArea, which reads drawerContent.
        setupDrawer();
        setupBooksArea();
        hideCategoriesInShelvesArea();
        applySavedState(savedInstanceState);

        return getContentView();
    }

    @Override
    protected void onShow(boolean previouslyHidden) {
        setActionBarTitle("Warehouse");
        super.onShow(previouslyHidden);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void applySavedState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            getArguments();
        }
    }

    /**
     * Wires the drawer's click swallowing, its first-open setup of the shelves area and the handle
     * images that mark whether shelves or books are behind it.
     */
    private void setupDrawer() {
        drawerContent = (ViewGroup) findViewById(R.id.drawerContent);
        drawerContent.setSoundEffectsEnabled(false);
        drawerContent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Consumes clicks on the drawer content so they do not reach the views behind it
                    }
                }
        );
        final SlidingDrawer drawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
        final ImageView handleImage = (ImageView) findViewById(R.id.drawerHandle);
        drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            // Per-listener flag, so the shelves area is built once per view, on the first opening.
            private boolean isFirstOpen = true;

            @Override
            public void onDrawerOpened() {
                if (isFirstOpen) {
                    isFirstOpen = false;
                    setupShelvesArea();
                }
                handleImage.setBackgroundResource(R.drawable.warehouse_handle_books_bk_solid);
                handleImage.setImageResource(R.drawable.warehouse_handle_books);
            }
        });
        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                handleImage.setBackgroundResource(R.drawable.warehouse_handle_shelves_bk);
                handleImage.setImageResource(R.drawable.warehouse_handle_shelves);
            }
        });
    }

    /**
     * Adds both child fragments to one container with the search one hidden, then wires the books
     * search box and button and starts loading book genres.
     */
    private void setupBooksArea() {
        booksMainFragmentVisible = true;

        FragmentManager fragmentManager = getFragmentManager();
        // Both fragments share one container and switch by hide and show, so each keeps its state;
        // nothing goes on the back stack, so Back does not undo a switch. A view built anew gets
        // new ones, in place of those the last view had.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (booksMainFragment != null) {
            ft.remove(booksMainFragment).remove(booksSearchFragment);
        }
        booksMainFragment = new FragmentWarehouseBooksMain();
        booksSearchFragment = new FragmentWarehouseBooksSearch();
        ft.add(R.id.warehouseBooksFragmentContainer, booksMainFragment);
        ft.add(R.id.warehouseBooksFragmentContainer, booksSearchFragment);
        ft.hide(booksSearchFragment);
        ft.disallowAddToBackStack().commit();

        booksSearchEdit = (EditText) findViewById(R.id.warehouseSearchEdit);
        booksSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the keyboard's search action starts a search; returning false for other
                // actions lets the system handle them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performBookSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
        warehouseSearchButton = (ImageButton) findViewById(R.id.warehouseSearchButton);
        warehouseSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performBookSearch();
            }
        });

        // The search box and button stay disabled until this task ends, whether it succeeds or
        // fails.
        new PopulateBookCategoriesTask().execute();
    }

    /**
     * Does nothing on empty text; otherwise hides the keyboard, brings the search fragment to the
     * front and hands it the text.
     */
    public void performBookSearch() {
        String searchStr = booksSearchEdit.getText().toString();
        if ((searchStr != null) && (!searchStr.isEmpty())) {
            imm.hideSoftInputFromWindow(booksSearchEdit.getWindowToken(), 0);
            booksShowSearch();
            booksSearchFragment.search(searchStr);
        }
    }

    /**
     * Uses two commits: the hide has no transition and only the show fades in.
     */
    public void booksShowMain() {
        if (!booksMainFragmentVisible) {
            booksMainFragmentVisible = true;
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(booksSearchFragment);
            ft.disallowAddToBackStack().commit();

            fragmentManager = getFragmentManager();
            ft = fragmentManager.beginTransaction();
            ft.show(booksMainFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.disallowAddToBackStack().commit();
        }
    }

    public void booksShowSearch() {
        if (booksMainFragmentVisible) {
            booksMainFragmentVisible = false;
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.hide(booksMainFragment);
            ft.disallowAddToBackStack().commit();

            fragmentManager = getFragmentManager();
            ft = fragmentManager.beginTransaction();
            ft.show(booksSearchFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.disallowAddToBackStack().commit();
        }
    }

    /**
     * Flips to whichever books fragment is not shown now, using the visibility flag.
     */
    public void booksToggleFragments() {
        if (booksMainFragmentVisible) {
            booksShowSearch();
        } else {
            booksShowMain();
        }
    }

    /**
     * Called once, from the drawer's first open; it finds its views inside drawerContent because
     * they share ids with views of the books area.
     */
    private void setupShelvesArea() {
        shelvesContainer = (ViewGroup) drawerContent.findViewById(R.id.shelvesContainer);
        shelvesProgressBar = (ProgressBar) findViewById(R.id.shelvesProgressBar);

        shelvesSetupCategoriesList();

        shelvesSearchEdit = (EditText) drawerContent.findViewById(R.id.warehouseSearchEdit);
        shelvesSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performShelfSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Local variable on purpose: the field of this name holds the books-area button, which
        // PopulateBookCategoriesTask enables and disables.
        ImageButton warehouseSearchButton = (ImageButton) drawerContent.findViewById(R.id.warehouseSearchButton);
        warehouseSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performShelfSearch();
            }
        });
    }

    /**
     * Reads shelf genres from Model.API synchronously on the UI thread and wires the drawer's
     * genre list; any failure is logged and shown as a toast, and the list is left without an
     * adapter.
     */
    private void shelvesSetupCategoriesList() {
        try {
            List<IGenre> shelfGenres = Model.API.getShelfGenres();
            if (shelfGenres == null) {
                throw new NullPointerException("Empty genres list provided to shelvesSetupCategoriesList()");
            }
            shelvesGenresAdapter = new GenresAdapter(getActivity(), shelfGenres);

            ListView shelvesCategoriesList = (ListView) drawerContent.findViewById(R.id.warehouseCategoriesList);
            shelvesCategoriesList.setAdapter(shelvesGenresAdapter);

            shelvesCategoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Clicks only mark the row; the adapter's selection listener below then loads
                    // that genre.
                    shelvesGenresAdapter.setSelected(position);
                }
            });

            shelvesGenresAdapter.setGenreSelectionListener(new GenresAdapter.GenreSelectionListener() {
                @Override
                public void onGenreSelected(GenresAdapter adapter, int position, IGenre genre) {
                    // Kept in the field so a Back button on search results can reload this genre.
                    genreId = genre.getId();
                    new PopulateShelvesTask().execute(genreId);
                }
            });
        } catch (Exception err) {
            Logger.e(TAG, "Failed to get key from stream", err);
            Toast.makeText(getActivity(), "Failed to populate the categories list", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Replaces every row in the container with the given shelves, then scrolls the enclosing
     * ScrollView back to the top; the container's parent must be a ScrollView.
     */
    private void inflateShelves(List<Shelf> shelves) {
        clearShelves();
        for (Shelf shelf : shelves) {
            inflateShelf(shelf, true);
        }
        ((ScrollView) shelvesContainer.getParent()).scrollTo(0, 0);
    }

    /**
     * Clearing expandedShelf lets the next inflated shelf become the expanded one.
     */
    private void clearShelves() {
        shelvesContainer.removeAllViews();
        expandedShelf = null;
    }

    /**
     * The first shelf inflated with showExpanded while none is expanded becomes expanded; every
     * later one is collapsed and intercepts touches, so inflateShelves expands only the top row.
     */
    private void inflateShelf(Shelf shelf, boolean showExpanded) {
        ViewGroup shelfLayout = (ViewGroup) View.inflate(getActivity(), R.layout.warehouse_shelves_shelf, null);
        ShelfView shelfView = (ShelfView) shelfLayout.findViewById(R.id.storeDrawerShelfView);

        if (showExpanded && expandedShelf == null) {
            expandedShelf = shelfView;
        } else {
            shelfView.setInterceptTouchEvents(true);
        }
        shelfView.setShelfLayout(ShelfView.TextLayout.Both, shelfView == expandedShelf);

        shelfView.getLogoTextView(true).setText(shelf.creator_nick_name);
        shelfView.getCarouselTextView(true).setText(shelf.shelf_description);
        shelfView.setShelfInfo(shelf);
        shelfView.setTag(shelf);

        // A tap on a collapsed shelf expands it.
        shelfView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandShelf((ShelfView) view);
            }
        });
        shelfView.getBooksCarousel().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Relies on the carousel's tag holding its ShelfView.
                ShelfView parentShelfView = (ShelfView) adapterView.getTag();
                expandShelf(parentShelfView);
            }
        });
        Button getShelfBtn = (Button) shelfLayout.findViewById(R.id.drawerShelfGetBtn);
        // The button's tag points to its ShelfView, whose tag holds the Shelf, so the click
        // handler reaches the shelf through both tags.
        if (shelf.canGet()) {
            getShelfBtn.setOnClickListener(onGetShelfBtnClick);
            getShelfBtn.setTag(shelfView);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
            // the shelf can be taken.
            getShelfBtn.setVisibility(View.INVISIBLE);
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 16, 0, 0);
        shelvesContainer.addView(shelfLayout, lp);
    }

    /**
     * One listener shared by every get button: it registers the shelf with the user, fades its row
     * out, removes the row and expands a neighbour.
     */
    private View.OnClickListener onGetShelfBtnClick = new View.OnClickListener() {
        // Loaded once and reused for each vanish; vanishingView names the row it is running on.
        private Animation vanishAnimation;
        private View vanishingView;
        private Animation.AnimationListener bookVanishAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hide this immediately; it is removed from its parent later on
                vanishingView.setVisibility(View.GONE);

                // Replace the vanished view with the next view expanded
                final ViewGroup parentView = (ViewGroup) vanishingView.getParent();
                final View childView = vanishingView;
                // The removal is posted so it happens after the animation callback returns, not
                // while the view is still being animated.
                vanishingView.post(new Runnable() {
                    @Override
                    public void run() {
                        int i = parentView.indexOfChild(childView);
                        parentView.removeView(childView);

                        // After removal, index i holds the row that came after the removed one.
                        // Example: rows S0, S1, S2, Back; removing S1 at 1 leaves S2 at 1, which
                        // is expanded.
                        ShelfView shelfView = findShelfViewAtPosition(i);
                        if (shelfView != null) {
                            expandShelf(shelfView);
                        }
                    }

                    // Searches backward from startPosition, clamped to the last row, for a row
                    // with a ShelfView. Example: rows S0, S1, Back after S2 was removed at 2;
                    // index 2 is the Back button, so S1 at 1 is returned. An empty container gives
                    // -1 and null.
                    private ShelfView findShelfViewAtPosition(int startPosition) {
                        View shelfLayout;
                        ShelfView shelfView;
                        int j, childCount = shelvesContainer.getChildCount();

                        if (startPosition >= childCount) {
                            startPosition = childCount - 1;
                        }
                        for (j = startPosition; j >= 0; j--) {
                            shelfLayout = shelvesContainer.getChildAt(j);
                            shelfView = (ShelfView) shelfLayout.findViewById(R.id.storeDrawerShelfView);
                            if (shelfView != null) {
                                return shelfView;
                            }
                        }
                        return null;
                    }
                });
            }
        };

        @Override
        public void onClick(View view) {
            ShelfView shelfView = (ShelfView) view.getTag();
            Shelf shelf = (Shelf) shelfView.getTag();
            // The shelf is registered before the animation starts, so the registration does not
            // wait on the fade.
            Model.API.registerExternalShelfToUser(shelf);
            animateShelfVanish(shelfView);
        }

        private void animateShelfVanish(ShelfView shelfView) {
            if (vanishAnimation == null) {
                vanishAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.book_vanish);
                vanishAnimation.setAnimationListener(bookVanishAnimationListener);
            }
            // The animation runs on the shelf's parent, the whole inflated row, so the get button
            // fades along with the shelf.
            vanishingView = (ViewGroup) shelfView.getParent();
            vanishingView.startAnimation(vanishAnimation);
        }
    };

    /**
     * Expands the given shelf and collapses the current one, swapping which of the two intercepts
     * touches; calling it with the already expanded shelf does nothing.
     */
    private void expandShelf(ShelfView shelfView) {
        if (expandedShelf != shelfView) {
            shelfView.setShelfLayout(ShelfView.TextLayout.Both, true);
            shelfView.setInterceptTouchEvents(false);

            expandedShelf.setShelfLayout(ShelfView.TextLayout.Both, false);
            expandedShelf.setInterceptTouchEvents(true);

            expandedShelf = shelfView;
        }
    }

    /**
     * Only the expanded shelf is refreshed, and only when it is rendering the changed book's id.
     */
    public void onContentChanged(Book book) {
        if (expandedShelf != null && expandedShelf.isContentIdRendered(book.book_id)) {
            expandedShelf.getItemsAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Unlike the books search, empty text is still sent to the server.
     */
    public void performShelfSearch() {
        final String searchStr = shelvesSearchEdit.getText().toString();
        if (searchStr != null) {
            imm.hideSoftInputFromWindow(shelvesSearchEdit.getWindowToken(), 0);
            new FindShelvesTask().execute(searchStr);
        }
    }

    /**
     * Runs at view creation, before the drawer is ever opened: it blanks the drawer's categories
     * heading and hides its list while INVISIBLE keeps the layout space.
     */
    private void hideCategoriesInShelvesArea() {
        TextView categoriesTV = (TextView) drawerContent.findViewById(R.id.categoriesTV);
        ListView warehouseCategoriesList = (ListView) drawerContent.findViewById(R.id.warehouseCategoriesList);
        categoriesTV.setText(" ");
        categoriesTV.setPadding(0, 0, 0, 0);
        warehouseCategoriesList.setVisibility(View.INVISIBLE);
    }

    @Override
    public void handleMessage(TbxMessage msg, Object msgData) {
        switch (msg) {
            case RefreshContent:
                // Payloads that are not a Book are ignored, and so are other message types.
                if (msgData instanceof Book) {
                    Book book = (Book) msgData;
                    Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed - title='" + book.title + "'");
                    onContentChanged(book);
                    // Both child fragments get the change as well, whichever of them is shown.
                    booksMainFragment.onContentChanged(book);
                    booksSearchFragment.onContentChanged(book);
                }
                break;
        }
    }

    //****************************************************************************************************************
    // Asynchronous fetchers
    //****************************************************************************************************************

    private class PopulateBookCategoriesTask extends AsyncTask<Void, Void, List<IGenre>> {
        /**
         * Looked up in onPreExecute on the UI thread and hidden again in onPostExecute.
         */
        private ProgressBar categoriesProgressBar;

        @Override
        protected void onPreExecute() {
            categoriesProgressBar = (ProgressBar) findViewById(R.id.categoriesProgressBar);
            categoriesProgressBar.setVisibility(View.VISIBLE);
            // Disabled here and enabled again in onPostExecute, so a search cannot start before
            // the genre list has loaded.
            booksSearchEdit.setEnabled(false);
            warehouseSearchButton.setEnabled(false);
        }

        @Override
        protected List<IGenre> doInBackground(Void... params) {
            try {
                List<IGenre> bookGenres = Model.API.getBookGenres();
                // An empty list is treated like a failure: it is logged, null is returned and a
                // toast is shown.
                if (bookGenres == null || bookGenres.isEmpty()) {
                    throw new NullPointerException("Empty genres list returned by getBookGenres()");
                }
                return bookGenres;
            } catch (Exception err) {
                Logger.e(TAG, "Failed to get book genres from server", err);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<IGenre> bookGenres) {
            // the screen was closed while the genres loaded
            if (getActivity() == null) {
                return;
            }
            if (bookGenres != null) {
                // Moves the two named genres to the top before the adapter is built, so the list
                // shows them first.
                reorder(bookGenres);
                booksGenresAdapter = new GenresAdapter(getActivity(), bookGenres);

                ListView booksCategoriesList = (ListView) findViewById(R.id.warehouseCategoriesList);
                booksCategoriesList.setAdapter(booksGenresAdapter);
                booksGenresAdapter.setGenreSelectionListener(new GenresAdapter.GenreSelectionListener() {
                    @Override
                    public void onGenreSelected(GenresAdapter adapter, int position, IGenre genre) {
                        // Picking a genre brings the main books fragment back to the front before
                        // it loads that genre.
                        booksShowMain();
                        booksMainFragment.onGenreSelected(adapter, position, genre);
                    }
                });
                booksCategoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        booksGenresAdapter.setSelected(position);
                    }
                });
            } else {
                Toast.makeText(getActivity(), "Failed to populate the categories list", Toast.LENGTH_SHORT).show();
            }
            categoriesProgressBar.setVisibility(View.GONE);
            booksSearchEdit.setEnabled(true);
            warehouseSearchButton.setEnabled(true);
        }

        /**
         * Swaps "Recommended" into index 0 and "Top Free Books" into index 1, ignoring case.
         * Example: [Top Free Books, A, B, Recommended]; j=0 swaps 0 and 1 giving [A, Top Free
         * Books, B, Recommended], j=1 swaps with itself, j=3 swaps 3 and 0 giving [Recommended,
         * Top Free Books, B, A].
         */
        private void reorder(List<IGenre> genres) {
            IGenre genre;
            int j;
            for (j = 0; j < genres.size(); j++) {
                genre = genres.get(j);
                if (genre.getName().equalsIgnoreCase("Recommended")) {
                    swap(genres, j, 0);
                } else if (genre.getName().equalsIgnoreCase("Top Free Books")) {
                    swap(genres, j, 1);
                }
            }
        }

        /**
         * Exchanges the two entries in place; equal positions leave the list alone.
         */
        private void swap(List<IGenre> genres, int posFrom, int posTo) {
            if (posFrom != posTo) {
                IGenre genre = genres.get(posTo);
                genres.set(posTo, genres.get(posFrom));
                genres.set(posFrom, genre);
            }
        }
    }

    private class FindShelvesTask extends AsyncTask<String, Void, List<Shelf>> {
        @Override
        protected void onPreExecute() {
            // Registering first means any shelf task still running will drop its result.
            activePopulator.set(this);
            shelvesProgressBar.setVisibility(View.VISIBLE);
            // Old rows go at once, so only the progress bar shows while the search runs.
            clearShelves();
        }

        @Override
        protected List<Shelf> doInBackground(String... params) {
            try {
                // Runs on the background thread; any exception, including a null response, is
                // logged and ends as null.
                return Model.API.searchStoreShelves(params[0]).getShelves();
            } catch (Exception err) {
                Logger.e(TAG, "Failed to get search store from server", err);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Shelf> shelves) {
            // Stale results from a superseded task, or results arriving after the screen closed,
            // leave the views untouched.
            if (activePopulator.get() == this && getActivity() != null) {
                int resultCount = 0;
                if (shelves != null) {
                    List<Shelf> shelvesCopy = new ArrayList<Shelf>(shelves); // Buffer
                    // A failed search keeps the count at 0, so the "No results found" text is
                    // added next to the error toast.
                    resultCount = shelves.size();
                    inflateShelves(shelvesCopy);
                } else {
                    Toast.makeText(getActivity(), "Failed to search for shelves", Toast.LENGTH_SHORT).show();
                }
                addBottomViews(resultCount);
                shelvesProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Appended after the shelf rows, so findShelfViewAtPosition must skip them when it
         * searches for a row to expand.
         */
        private void addBottomViews(int resultsCount) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(10, 30, 0, 0);
            // No results found
            if (resultsCount == 0) {
                TextView noResultsTextView = new TextView(getActivity());
                noResultsTextView.setTextSize(20);
                noResultsTextView.setText("No results found");
                shelvesContainer.addView(noResultsTextView, layoutParams);
            }
            // Back appears only once a genre has been picked in the drawer, and it returns the
            // list to that genre.
            if (genreId != null) {
                // Add a "Back" button
                Button backButton = new Button(getActivity());
                backButton.setText("Back");
                backButton.setBackgroundResource(R.drawable.black_button);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the text first, so the drawer no longer shows the search that
                        // produced these results.
                        shelvesSearchEdit.setText("");
                        new PopulateShelvesTask().execute(genreId);
                    }
                });
                shelvesContainer.addView(backButton, layoutParams);
            }
        }
    }

    private class PopulateShelvesTask extends AsyncTask<String, Void, List<Shelf>> {
        @Override
        protected void onPreExecute() {
            // Unlike FindShelvesTask, the current rows stay in place while loading; they are
            // replaced only on success and remain after a failure.
            activePopulator.set(this);
            shelvesProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Shelf> doInBackground(String... params) {
            try {
                return Model.API.getStoreShelves_LONG(params[0], 0, 50);
            } catch (Exception err) {
                Logger.e(TAG, "Failed to get store shelves from server", err);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<Shelf> shelves) {
            // Same check as FindShelvesTask: only the latest shelf task may change the views, and
            // only while the fragment is attached.
            if (activePopulator.get() == this && getActivity() != null) {
                if (shelves != null) {
                    inflateShelves(shelves);
                } else {
                    Toast.makeText(getActivity(), "Failed to populate the shelves in the category", Toast.LENGTH_SHORT).show();
                }
                shelvesProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }
}
