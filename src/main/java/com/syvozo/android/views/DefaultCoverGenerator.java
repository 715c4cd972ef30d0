/*
 * Renders a placeholder book cover bitmap from a book's title and authors. generate picks one of
 * three design alternatives from the combined text lengths. The alternative selects the colours,
 * the padding and an ornament bitmap, which is kept in a static array after its first decode. It
 * fills the background and strokes a frame. It then draws the title at the top and the author at
 * the bottom, each clipped to a line limit, and centres the ornament between them only when it
 * fits.
 */
package com.syvozo.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.syvozo.R;
import com.syvozo.android.utils.DeviceUtils;
import com.syvozo.api.Book;

public class DefaultCoverGenerator {
    private final static int DESIGN_ALTERNATIVES_COUNT = 3;
    private final static int AUTHOR_LINE_LIMIT = 2;
    private final static int TITLE_LINE_LIMIT = 4;
    /**
     * Both sizes are read once at class initialisation, so every generated cover uses the
     * dimensions reported at that time.
     */
    private final static int COVER_WIDTH = DeviceUtils.getBookCoverDimensions().getCoverWidth();
    private final static int COVER_HEIGHT = DeviceUtils.getBookCoverDimensions().getCoverHeight();

    private final static int ORNAMENT_RES_ID[] = { R.drawable.ornament1,        R.drawable.ornament2,        R.drawable.ornament3        };
    private final static int BACKGROUND_COLOR[] = { Color.parseColor("#597048"), Color.parseColor("#482b0a"), Color.parseColor("#484971") };
    private final static int FRAME_COLOR[] = { Color.parseColor("#7b8b72"), Color.parseColor("#978876"), Color.parseColor("#9798ad") };
    private final static int TEXT_COLOR[] = { Color.parseColor("#fdfbf0"), Color.parseColor("#fef9e5"), Color.parseColor("#fafae2") };
    private final static float TEXT_SIZE[] = { 20f, 20f, 20f };
    private final static float TEXT_SPACING[] = { 1.2f, 1.2f, 1.2f };

    private static final int TOP_BOTTOM_PAD[] = { 9, 9, 9 };
    private static final int LEFT_RIGHT_PAD[] = { 7, 7, 7 };

    /**
     * Each slot is filled on first use of its alternative and then shared by all later calls.
     */
    private static Bitmap cachedOrnament[] = new Bitmap[DESIGN_ALTERNATIVES_COUNT];

    public static Bitmap generate(Context context, Book book) {
        if (book == null || context == null)
            throw new NullPointerException("nulls passed to generate()");

        String title = book.title;
        String author = book.authors;
        title = title == null ? "" : title;
        author = author == null ? "" : author;

        // A null title or author counts as length 0; e.g. a 7-character title and a 5-character
        // author give 12 % 3 = 0.
        int alternative = (title.length() + author.length()) % DESIGN_ALTERNATIVES_COUNT;

        if (cachedOrnament[alternative] == null)
            
            cachedOrnament[alternative] = BitmapFactory.decodeResource(context.getResources(), ORNAMENT_RES_ID[alternative]);

        Bitmap out = Bitmap.createBitmap(COVER_WIDTH, COVER_HEIGHT, Bitmap.Config.ARGB_8888);

        Canvas cv = new Canvas(out);
        int lrPad = LEFT_RIGHT_PAD[alternative];
        int tbPad = TOP_BOTTOM_PAD[alternative];

        // draw background
        cv.drawColor(BACKGROUND_COLOR[alternative]);

        TextPaint p = new TextPaint();
        p.setColor(FRAME_COLOR[alternative]);
        p.setStyle(Paint.Style.STROKE);
        // The stroked frame is inset by one pixel, from (1,1) to (width-2, height-2).
        cv.drawRect(1, 1, COVER_WIDTH - 1 - 1, COVER_HEIGHT - 1 - 1, p);

        p.setColor(TEXT_COLOR[alternative]);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(TEXT_SIZE[alternative]);
        p.setAntiAlias(true);

        StaticLayout lt = new StaticLayout(title, p, COVER_WIDTH - lrPad - lrPad, Layout.Alignment.ALIGN_CENTER, TEXT_SPACING[alternative], 0, false);
        StaticLayout la = new StaticLayout(author, p, COVER_WIDTH - lrPad - lrPad, Layout.Alignment.ALIGN_CENTER, TEXT_SPACING[alternative], 0, false);

        int hT, hM, hB, hMax;
        hT = lt.getHeight();
        hM = cachedOrnament[alternative].getHeight();
        hB = la.getHeight();
        hMax = COVER_HEIGHT - tbPad - tbPad;

        // A title longer than four lines is cut by clipping at the bottom of its fourth line
        // (index 3); the author is cut the same way after two lines.
        if (lt.getLineCount() >= TITLE_LINE_LIMIT)
            hT = lt.getLineBottom(TITLE_LINE_LIMIT - 1);

        if (la.getLineCount() >= AUTHOR_LINE_LIMIT)
            hB = la.getLineBottom(AUTHOR_LINE_LIMIT - 1);
        
        cv.save();
        cv.translate(lrPad, tbPad);
        cv.clipRect(0, 0, COVER_WIDTH - lrPad - lrPad, hT);
        lt.draw(cv);
        cv.restore();
        // The author block is anchored to the bottom padding. It is drawn only if the title and
        // author heights plus one pixel fit within the padded height.
        if (hMax > hT + hB + 1) {
            cv.save();
            cv.translate(lrPad, COVER_HEIGHT - 1 - tbPad - hB);
            cv.clipRect(0, 0, COVER_WIDTH - lrPad - lrPad, hB);
            la.draw(cv);
            cv.restore();
        }

        // The ornament is centred in the space left between title and author; e.g. hMax=200,
        // hT=60, hM=40, hB=30 and padding 9 give yPos = 9 + 60 + 35 - 1 = 103.
        if (hMax > hT + hB + hM + 2) {
            int xPos = lrPad + (COVER_WIDTH - lrPad - lrPad - cachedOrnament[alternative].getWidth()) / 2;
            int yPos = tbPad + hT +  (hMax - hT - hM - hB) / 2 - 1;
            cv.drawBitmap(cachedOrnament[alternative], xPos, yPos, null);
        }

        return out;
    }
}
