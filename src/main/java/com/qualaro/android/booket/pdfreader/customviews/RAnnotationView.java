/*
 * Draws an overlay on one PDF page: search hits, the chosen hit and word, saved highlight,
 * underline and note annotations, and the selection being dragged right now. Every position is
 * kept as a fraction of the page and multiplied by viewWidth and viewHeight only when drawing.
 * Touch events set startPoint and endPoint. onDraw rebuilds the selection on each frame through
 * buildHighlight, which maps the two points to paragraph and word indexes with
 * findParagraphIndexes and findWordIndexes. getSelectionRectangles then turns a start and end
 * selection into rectangles for each line. On pointer up, commitAnnotation turns the gesture into
 * currentAnnotation, while PDFReaderManager state changes push in the colors, the tool type and
 * the enabled flag.
 */
package com.qualaro.android.booket.pdfreader.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.util.logging.DebugLog;
import com.qualaro.android.booket.R;
import com.qualaro.android.booket.pdfreader.PDFReaderManager;
import com.qualaro.android.booket.pdfreader.modules.Annotation;
import com.qualaro.android.booket.pdfreader.modules.AnnotationProperties;
import com.qualaro.android.booket.pdfreader.modules.EBookPage;
import com.qualaro.android.booket.pdfreader.modules.PDFReaderState;
import com.qualaro.android.booket.pdfreader.modules.Paragraph;
import com.qualaro.android.booket.pdfreader.modules.Rectangle;
import com.qualaro.android.booket.pdfreader.modules.ScalePoint;
import com.qualaro.android.booket.pdfreader.modules.Word;
import com.qualaro.android.booket.utilities.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers itself with PDFReaderManager as a state listener when constructed and unregisters when
 * detached from the window.
 */
public class RAnnotationView extends View implements PDFReaderManager.ReaderStateListener {

    /**
     * Pixel size from onSizeChanged. Every stored fraction is multiplied by these, or touch pixels
     * are divided by them, so they stay 0 until the first layout.
     */
    int viewWidth;
    int viewHeight;
    /**
     * The page being annotated. While it is null, onDraw draws nothing and hitTestAnnotation
     * returns -1.
     */
    EBookPage page;                     //page
    Paint paint;                        //paint
    /**
     * Only set, saved and restored in this class; no drawing or hit test reads it.
     */
    int leftMargin;
    String bookToken;
    /**
     * Indexes into page.hits and page.words; -1 means none. onDraw checks both against the list
     * size before drawing.
     */
    int selectedSearchIndex = -1;       //selected search index
    int selectedWordIndex = -1;         //selected word index
    /**
     * Fractional position where the current gesture started, set on ACTION_DOWN; stays set after
     * the gesture ends until clearSelection.
     */
    ScalePoint startPoint;
    /**
     * Fractional position of the latest move; null means the gesture has been a tap so far.
     */
    ScalePoint endPoint;
    /**
     * Copied from the reader state; while false, onTouchEvent returns false so touches pass to
     * other views.
     */
    boolean annotationEnabled;
    /**
     * The colors are held as strings and parsed with Color.parseColor each time something is
     * drawn.
     */
    String searchHitColor;
    String selectedWordColor;
    String annotationColor;
    String annotationType;
    String annotationText;
    /**
     * Pointer that started the current gesture; events from any other pointer are swallowed
     * without effect.
     */
    int pointerId;
    /**
     * Result of the last commitAnnotation. It is null after ACTION_DOWN, after a commit that built
     * nothing, and after clearSelection.
     */
    Annotation currentAnnotation = new Annotation();
    Context context;
    /**
     * Cached note icon, decoded on first use with the size passed at that time.
     */
    Bitmap bitmap;

    public RAnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Adds the listener before initPaint runs, so onStateChanged can arrive from the manager
        // at any later point.
        PDFReaderManager.getInstance().addStateListener(this);
        initPaint();
    }

    /**
     * Sets the defaults used until the first onStateChanged: the highlight tool and the annotation
     * color at index 0. It runs again on restore.
     */
    private void initPaint() {
        paint = new Paint();

        searchHitColor = PDFReaderManager.getInstance().getBookmarkColor();
        selectedWordColor = PDFReaderManager.getInstance().getDefaultAnnotationColor();
        annotationColor = PDFReaderManager.getInstance().getAnnotationColor(0);
        annotationType = "highlight";

        paint.setColor(Color.parseColor(annotationColor));
        paint.setStrokeWidth(2);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Replaces the page whose words, hits and annotations are drawn and hit tested, then requests
     * a redraw.
     */
    public void setBook(final String bookToken, final EBookPage page) {
        this.bookToken = bookToken;
        this.page = page;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this the manager would keep a reference to a detached view and keep calling
        // onStateChanged on it.
        PDFReaderManager.getInstance().removeStateListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Layers are painted in order: all search hits, the chosen hit, the chosen word, saved
     * annotations, and then the live selection preview, so later layers tint over earlier ones.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (page == null) {
            return;
        }

        if (page.hits != null) {
            for (final Word hit : page.hits) {
                // setAlpha must follow setColor, because setColor also replaces the alpha with the
                // color's own alpha.
                paint.setColor(Color.parseColor(searchHitColor));
                paint.setAlpha(100);
                drawBoundary(hit.boundary, canvas, paint);
            }
        }

        if (selectedSearchIndex >= 0 && page.hits != null && selectedSearchIndex < page.hits.size()) {
            paint.setColor(Color.parseColor(selectedWordColor));
            paint.setAlpha(100);
            drawBoundary(page.hits.get(selectedSearchIndex).boundary, canvas, paint);
        }

        if (selectedWordIndex >= 0 && page != null && page.words != null && selectedWordIndex < page.words.size()) {
            paint.setColor(Color.parseColor(selectedWordColor));
            paint.setAlpha(80);
            drawBoundary(page.words.get(selectedWordIndex).boundary, canvas, paint);
        }

        // Skips annotations with a nonzero deleted_at or without properties, and those whose
        // properties fail isValid for this page and type.
        for (final Annotation annotation : page.annotations) {
            if (annotation.deleted_at == 0 && annotation.properties != null) {
                if (annotation.type.equals("highlight") && annotation.properties.isValid(page, "highlight")) {
                    drawHighlight(annotation.properties.start, annotation.properties.end, annotation.color, canvas);
                }
                if (annotation.type.equals("underline") && annotation.properties.isValid(page, "underline")) {
                    drawUnderline(annotation.properties.start, annotation.properties.end, annotation.color, canvas);
                }
                if (annotation.type.equals("shape") && annotation.properties.isValid(page, "shape")) {
                    drawShape(annotation.properties.points, annotation.color, canvas);
                }
            }
        }

        // The preview selection is rebuilt from the two points on every frame; when buildHighlight
        // finds no words between them, nothing is drawn.
        if (annotationType.equals("highlight") && startPoint != null && endPoint != null) {
            final AnnotationProperties properties = buildHighlight(startPoint, endPoint, page);
            if (properties != null) {
                drawHighlight(properties.start, properties.end, annotationColor, canvas);
            }
        }

        if (annotationType.equals("underline") && startPoint != null && endPoint != null) {
            final AnnotationProperties properties = buildUnderline(startPoint, endPoint, page);
            if (properties != null) {
                drawUnderline(properties.start, properties.end, annotationColor, canvas);
            }
        }

        // A shape preview is a single dot, at endPoint once the finger has moved and at startPoint
        // before that.
        if (annotationType.equals("shape")) {
            if (startPoint != null) {
                final List<ScalePoint> points = new ArrayList<>();
                if (endPoint == null) {
                    points.add(new ScalePoint(startPoint));
                } else {
                    points.add(new ScalePoint(endPoint));
                }
                drawShape(points, annotationColor, canvas);
            }
        }
    }

    /**
     * Draws each line rectangle at alpha 50, padded by 1 dp, so the text under it stays readable.
     */
    public void drawHighlight(final AnnotationProperties.Selection start, final AnnotationProperties.Selection end, final String color, final Canvas canvas) {
        paint.setColor(Color.parseColor(color));
        paint.setAlpha(50);
        final List<Rectangle> lines = RAnnotationView.getSelectionRectangles(start, end, page);
        for (final Rectangle line : lines) {
            drawPaddedRect(canvas, line, paint, true);
        }
    }

    /**
     * Each line rectangle is collapsed to its bottom edge, and drawUnderlineRect draws that edge
     * as a solid 1 dp band.
     */
    public void drawUnderline(final AnnotationProperties.Selection start, final AnnotationProperties.Selection end, final String color, final Canvas canvas) {
        paint.setColor(Color.parseColor(color));
        paint.setAlpha(255);
        final List<Rectangle> lines = RAnnotationView.getSelectionRectangles(start, end, page);
        for (final Rectangle line : lines) {
            drawUnderlineRect(canvas, new Rectangle(line.left, line.bottom, line.right, line.bottom), paint);
        }
    }

    /**
     * Only single-point shapes are drawn: an 8 dp dot in the annotation color with a white note
     * icon 9 dp wide centered on it.
     */
    public void drawShape(final List<ScalePoint> points, final String color, final Canvas canvas) {
        paint.setColor(Color.parseColor(color));
        paint.setAlpha(255);
        if (points.size() == 1) {
            drawPointDot(canvas, points.get(0), paint);
            drawNoteIcon(canvas, points.get(0), R.drawable.note, MiscUtils.dpToPx(9f));
        }
    }

    private void drawBoundary(final float[] boundary, final Canvas canvas, final Paint paint) {
        drawPaddedRect(canvas, new Rectangle(boundary), paint, true);
    }

    /**
     * Converts fractions to pixels and can grow the box by 1 dp on every side. For example, left
     * 0.1 on a view 1000 px wide gives 100 px, minus the padding.
     */
    private void drawPaddedRect(final Canvas canvas, final Rectangle boundary, final Paint paint, final boolean pad) {
        float left = boundary.left * viewWidth;
        float top = boundary.top * viewHeight;
        float right = boundary.right * viewWidth;
        float bottom = boundary.bottom * viewHeight;
        if (pad) {
            final float padding = MiscUtils.dpToPx(1f);
            left -= padding;
            top -= padding;
            right += padding;
            bottom += padding;
        }
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Both the top and bottom edges come from boundary.bottom, so the rectangle is a band 1 dp
     * thick below the line.
     */
    private void drawUnderlineRect(final Canvas canvas, final Rectangle boundary, final Paint paint) {
        final float left = boundary.left * viewWidth;
        final float top = boundary.bottom * viewHeight;
        final float right = boundary.right * viewWidth;
        final float bottom = boundary.bottom * viewHeight + MiscUtils.dpToPx(1f);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * The radius is 8 dp whatever the page scale, so the dot keeps the same size on screen at any
     * zoom.
     */
    private void drawPointDot(final Canvas canvas, final ScalePoint point, final Paint paint) {
        final double x = point.x * viewWidth;
        final double y = point.y * viewHeight;
        canvas.drawCircle((float) x, (float) y, MiscUtils.dpToPx(8f), paint);
    }

    /**
     * The SRC_IN filter with white recolors every opaque pixel of the icon white while keeping its
     * shape.
     */
    private void drawNoteIcon(final Canvas canvas, final ScalePoint point, final int resourceId, final int sizePx) {
        final int x = (int) (point.x * viewWidth);
        final int y = (int) (point.y * viewHeight);
        final Paint scalePaint = new Paint();
        scalePaint.setAntiAlias(true);
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(
                Color.WHITE,
                PorterDuff.Mode.SRC_IN
        );
        scalePaint.setColorFilter(colorFilter);
        // the icon is decoded and scaled once, then reused
        if (bitmap == null) {
            // The first decode reads only the image size, so no pixels are loaded while the sample
            // size is chosen.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resourceId, options);
            final int imageWidth = options.outWidth;
            final int imageHeight = options.outHeight;
            // For example, a 90 px square image with sizePx 27 gives min(3, 3) - 1 = 2, so the
            // image is decoded at half size (45 px) and then scaled to exactly 27 px.
            final int scaleFactor = Math.min(imageWidth / sizePx, imageHeight / sizePx) - 1;
            options.inJustDecodeBounds = false;
            options.inSampleSize = scaleFactor;
            bitmap = BitmapFactory.decodeResource(getResources(), resourceId, options);
            // The cache ignores any later resourceId or sizePx; the one caller here always passes
            // the same values.
            bitmap = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);
        }
        // Offsets by half the size so the icon is centered on the point.
        canvas.drawBitmap(bitmap, x - sizePx / 2, y - sizePx / 2, scalePaint);
    }

    /**
     * Turns two fractional points into a start and end selection of paragraph and word indexes, or
     * null when no word lies between them. The selection runs from the first word at or after the
     * earlier point to the last word at or before the later point.
     */
    public static AnnotationProperties buildHighlight(final ScalePoint pt1, final ScalePoint pt2, final EBookPage page) {
        final AnnotationProperties properties = new AnnotationProperties();
        // Each pair is (last paragraph before the point, first paragraph after it), or the same
        // index twice when the point falls inside a paragraph.
        final Pair<Integer, Integer> paragraphIndexes1 = findParagraphIndexes(pt1, page);
        final Pair<Integer, Integer> paragraphIndexes2 = findParagraphIndexes(pt2, page);
        // For each point, the word pairs are looked up in both candidate paragraphs. A sentinel
        // paragraph index, or an empty paragraph, gives null.
        final Pair<Pair<Integer, Integer>, Pair<Integer, Integer>> wordIndexes1 = new Pair<>(isValidIndex(paragraphIndexes1.first) ? findWordIndexes(pt1, paragraphIndexes1.first, page) : null, isValidIndex(paragraphIndexes1.second) ? findWordIndexes(pt1, paragraphIndexes1.second, page) : null);
        final Pair<Pair<Integer, Integer>, Pair<Integer, Integer>> wordIndexes2 = new Pair<>(isValidIndex(paragraphIndexes2.first) ? findWordIndexes(pt2, paragraphIndexes2.first, page) : null, isValidIndex(paragraphIndexes2.second) ? findWordIndexes(pt2, paragraphIndexes2.second, page) : null);
        // The start and end words come from the second paragraph's pair, so without it no
        // selection can be formed.
        if (wordIndexes1.second == null || wordIndexes2.second == null) {
            return null;
        }
        // Both points lie in the same paragraph and in the same gap between two words, not on a
        // word. For example, both give (3, 4), so no word is enclosed.
        if (paragraphIndexes1.first.equals(paragraphIndexes2.first) && paragraphIndexes1.second.equals(paragraphIndexes2.second) && paragraphIndexes1.second.equals(paragraphIndexes1.first) && wordIndexes1.second.first.equals(wordIndexes2.second.first) && wordIndexes1.second.second.equals(wordIndexes2.second.second) && !wordIndexes1.second.first.equals(wordIndexes1.second.second)) {
            return null;
        }
        // first2Leading is false only when both points have second <= first, which happens when
        // both fall inside a paragraph. Only then are the first pairs needed for the end.
        final boolean first2Leading = !(paragraphIndexes2.second <= paragraphIndexes2.first && paragraphIndexes1.second <= paragraphIndexes1.first);
        if (!first2Leading && (wordIndexes1.first == null || wordIndexes2.first == null)) {
            return null;
        }
        properties.start.paragraph = paragraphIndexes1.second;
        // The second element of a word pair is the first word at or after the point. If pt1 is on
        // word 5, the pair is (5, 5) and the start word is 5.
        properties.start.word = wordIndexes1.second.second;
        properties.end.paragraph = first2Leading ? paragraphIndexes2.second : paragraphIndexes2.first;
        // The first element is the last word at or before the point. If pt2 lies between words 8
        // and 9, the end word is 8.
        properties.end.word = (first2Leading ? wordIndexes2.second : wordIndexes2.first).first;
        // selection was made backwards: swap start and end
        if (properties.start.paragraph > properties.end.paragraph || properties.start.paragraph == properties.end.paragraph && properties.start.word > properties.end.word) {
            // Same rules as before with the points exchanged, so dragging upward selects the same
            // words as dragging downward.
            properties.start.paragraph = paragraphIndexes2.second;
            properties.start.word = wordIndexes2.second.second;
            properties.end.paragraph = first2Leading ? paragraphIndexes1.second : paragraphIndexes1.first;
            properties.end.word = (first2Leading ? wordIndexes1.second : wordIndexes1.first).first;
        }
        // A sentinel start word means no word follows the point in that paragraph. The start then
        // moves to word 0 of the next paragraph, or the result is null on the last paragraph.
        if (!isValidIndex(properties.start.word)) {
            ++properties.start.paragraph;
            if (properties.start.paragraph >= page.paragraphs.size()) {
                return null;
            }
            properties.start.word = 0;
        }
        // A sentinel end word means no word precedes the point. The end then moves back to the
        // last word of the previous paragraph, or the result is null before the first paragraph.
        if (!isValidIndex(properties.end.word)) {
            --properties.end.paragraph;
            if (properties.end.paragraph < 0) {
                return null;
            }
            properties.end.word = page.paragraphs.get(properties.end.paragraph).words.size() - 1;
        }
        // The raw points are stored with the word range.
        properties.points.add(new ScalePoint(pt1));
        properties.points.add(new ScalePoint(pt2));
        if (!properties.isValid(page, "highlight")) {
            return null;
        }
        return properties;
    }

    /**
     * Underlines use exactly the same word range rules as highlights.
     */
    public static AnnotationProperties buildUnderline(final ScalePoint pt1, final ScalePoint pt2, final EBookPage page) {
        return buildHighlight(pt1, pt2, page);
    }

    /**
     * Walks every paragraph from the start paragraph to the end paragraph, both included: the
     * first starts at sel1.word, the last stops at sel2.word, and those between are taken whole.
     * For example, (1, 4) to (3, 2) gives words 4 to the end of paragraph 1, all of paragraph 2,
     * and words 0 to 2 of paragraph 3.
     */
    public static List<Rectangle> getSelectionRectangles(final AnnotationProperties.Selection sel1, final AnnotationProperties.Selection sel2, final EBookPage page) {
        final List<Rectangle> lines = new ArrayList<>();
        for (int i = sel1.paragraph; i < sel2.paragraph + 1; ++i) {
            final int word1 = (i == sel1.paragraph) ? sel1.word : 0;
            final int word2 = (i == sel2.paragraph) ? sel2.word : (page.paragraphs.get(i).words.size() - 1);
            lines.addAll(getLineRectangles(word1, word2, i, page));
        }
        if (lines.size() == 1) {
            final int word3 = (sel1.paragraph == 0) ? sel1.word : 0;
            final int word4 = (sel2.paragraph == 0) ? sel2.word : (page.paragraphs.get(0).words.size() - 1);
            getLineRectangles(word3, word4, 0, page);
        }
        return lines;
    }

    /**
     * Splits the words word1 to word2 of paragraph p into one bounding rectangle per visual line.
     * The words just outside the range are passed to getTextDirection as neighbours.
     */
    public static List<Rectangle> getLineRectangles(final int word1, final int word2, final int p, final EBookPage page) {
        final List<Rectangle> lines = new ArrayList<>();
        final List<Word> words = page.paragraphs.get(p).words;
        if (words.size() == 0) {
            return lines;
        }
        final int prev = word1 - 1;
        final Word prevSelected = (prev >= 0 && prev < words.size()) ? words.get(prev) : null;
        final int next = word2 + 1;
        final Word nextSelected = (next < words.size() && next >= 0) ? words.get(next) : null;
        // These are the sentinels that findWordIndexes uses for no word, so they yield no
        // rectangles.
        if (word1 == Integer.MAX_VALUE || word2 == Integer.MIN_VALUE) {
            return new ArrayList<>();
        }
        // Both ends are clamped into the list before subList. For a paragraph of 10 words, word1
        // -3 and word2 20 become indexes 0 and 9, and the end is made exclusive by adding 1.
        final List<Word> selectedWords = words.subList(Math.max(0, Math.min(words.size() - 1, word1)), Math.max(0, Math.min(words.size() - 1, word2)) + 1);
        final Word lastSelected = (selectedWords.size() - 1 < 0) ? null : selectedWords.get(selectedWords.size() - 1);
        final String lastSelectedDirection = getTextDirection(nextSelected, null, lastSelected);
        // lastLineStart is one past the index returned when scanning back from the end. The words
        // from there to the end form lastLine; a result of -1 makes the whole selection the last
        // line.
        final int lastLineStart = findDirectedIndex(selectedWords, lastSelected, lastSelectedDirection, true) + 1;
        final Rectangle lastLine = getBoundingRectangle(selectedWords.subList(lastLineStart, selectedWords.size()));
        final Word firstSelected = (selectedWords.size() <= 0) ? null : selectedWords.get(0);
        final String direction = getTextDirection(null, prevSelected, firstSelected);
        int start = 0;
        int end = lastLineStart - 1;
        if (end > -1) {
            // Scans back from just before the last line for a word on the same line as
            // firstSelected with a matching direction; adding 1 makes it an exclusive end for
            // subList.
            end = findDirectedIndexFrom(selectedWords, firstSelected, end, direction, false) + 1;
            lines.add(getBoundingRectangle(selectedWords.subList(start, end)));
            start = end;
        }
        // one rectangle per visual line between the first and the last line
        while (end < lastLineStart - 1) {
            // Each pass takes the words from start up to the last one sharing start's line,
            // searching back from just before the last line. The start < end check keeps empty
            // rectangles out.
            end = findLastInSameLine(selectedWords, selectedWords.get(start), lastLineStart - 1) + 1;
            if (start < end) {
                lines.add(getBoundingRectangle(selectedWords.subList(start, end)));
            }
            start = end;
        }
        if (lastLine != null) {
            lines.add(lastLine);
        }
        return lines;
    }

    /**
     * Returns "rtl" only when both words are marked "ltr" and their boundaries' collisionBy has a
     * positive y. Every other path, including words without a dir, returns "ltr". The current word
     * is used, or the previous word when the current one is null.
     */
    private static String getTextDirection(final Word currentWord, final Word prevWord, final Word nextWord) {
        final Word selectedWord = (currentWord != null) ? currentWord : prevWord;
        if (nextWord.dir == null || selectedWord == null || selectedWord.dir == null) {
            final Pattern pattern = Pattern.compile("[a-zA-Z[0-9]]");
            final Matcher matcher = pattern.matcher(nextWord.str);
            if (matcher.find()) {
                return "ltr";
            }
            return "ltr";
        } else {
            if (nextWord.dir.equals("ltr") && selectedWord.dir.equals("ltr") && selectedWord.getBoundary().collisionBy(nextWord.boundary).y > 0.0f) {
                return "rtl";
            }
            return "ltr";
        }
    }

    /**
     * Starts from the inverted box (1, 1, 0, 0), so the first word's edges replace it through min
     * and max. An empty list gives (1, 1, 1, 1), a box of zero size at the far corner.
     */
    public static Rectangle getBoundingRectangle(final List<Word> selectedWords) {
        Rectangle boundary = new Rectangle(1f, 1f, 0f, 0f);
        final Rectangle bb = new Rectangle(1f, 1f, 0f, 0f);
        final ListIterator<Word> it = selectedWords.listIterator();
        if (!it.hasNext()) {
            boundary = new Rectangle(1f, 1f, 1f, 1f);
        }
        while (it.hasNext()) {
            final Word word = it.next();
            if (word.boundary != null) {
                // The chained assignment keeps bb equal to boundary, so a word with a null
                // boundary restores the box built so far rather than changing it.
                bb.left = (boundary.left = Math.min(boundary.left, word.getBoundary().left));
                bb.top = (boundary.top = Math.min(boundary.top, word.getBoundary().top));
                bb.right = (boundary.right = Math.max(boundary.right, word.getBoundary().right));
                bb.bottom = (boundary.bottom = Math.max(boundary.bottom, word.getBoundary().bottom));
                DebugLog.log("left 1   :  " + String.valueOf(boundary.left));
                DebugLog.log("top 1   :  " + String.valueOf(boundary.top));
            } else {
                boundary.left = bb.left;
                boundary.top = bb.top;
                boundary.right = bb.right;
                boundary.bottom = bb.bottom;
                DebugLog.log("left 2   :  " + String.valueOf(boundary.left));
                DebugLog.log("top 2   :  " + String.valueOf(boundary.top));
                DebugLog.log("boundary = null , First");
            }
        }
        return boundary;
    }

    /**
     * Passing words.size() as the start is clamped to the last index, so the scan covers the whole
     * list from the end.
     */
    public static int findDirectedIndex(final List<Word> words, final Word currentWord, final String dir, final boolean reverse) {
        return findDirectedIndexFrom(words, currentWord, words.size(), dir, reverse);
    }

    /**
     * Both modes scan downward from the clamped startIndex and skip words without a dir. Without
     * reverse, it returns the first word on currentWord's line whose dir equals dir. With reverse,
     * it returns the first word that is off that line or matches dir. Either mode returns -1 when
     * nothing qualifies or when currentWord or dir is null.
     */
    public static int findDirectedIndexFrom(final List<Word> words, final Word currentWord, final int startIndex, final String dir, final boolean reverse) {
        if (!reverse) {
            for (int i = Math.max(0, Math.min(words.size() - 1, startIndex)); i >= 0; --i) {
                if (words != null) {
                    if (currentWord != null) {
                        if (dir != null) {
                            if (words.get(i).dir != null && words.get(i).isInSameLineWith(currentWord) && words.get(i).dir.equals(dir)) {
                                return i;
                            }
                        }
                    }
                }
            }
            return -1;
        }
        for (int i = Math.max(0, Math.min(words.size() - 1, startIndex)); i >= 0; --i) {
            if (words != null) {
                if (currentWord != null) {
                    if (dir != null) {
                        if (words.get(i).dir != null && (!words.get(i).isInSameLineWith(currentWord) || words.get(i).dir.equals(dir))) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Scans down from the clamped startIndex and returns the highest index on the same line as
     * currentWord, or -1.
     */
    public static int findLastInSameLine(final List<Word> words, final Word currentWord, final int startIndex) {
        for (int i = Math.max(0, Math.min(words.size() - 1, startIndex)); i >= 0; --i) {
            if (words.get(i).isInSameLineWith(currentWord)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns (A, B), where A is the highest index of a word before the point and B is the lowest
     * index of a word after it. Both are the same index when the point is on a word, and MIN_VALUE
     * or MAX_VALUE when no such word exists. Returns null for a paragraph with no words.
     */
    public static Pair<Integer, Integer> findWordIndexes(final ScalePoint pt, final int p, final EBookPage page) {
        final float x = pt.x;
        final float y = pt.y;
        final List<Word> words = page.paragraphs.get(p).words;
        if (words.size() == 0) {
            return null;
        }
        int selectedIndexA = Integer.MIN_VALUE;
        int selectedIndexB = Integer.MAX_VALUE;
        int leftIndex = -1;
        int rightIndex = -1;
        float maxLeft = Float.MIN_VALUE;
        float minRight = Float.MAX_VALUE;
        for (int i = 0; i < words.size(); ++i) {
            final Word word = words.get(i);
            if (word.boundary == null) {
                DebugLog.log("boundary = null");
            } else {
                // A word that ends above the point counts as before it in reading order.
                if (word.getBoundary().bottom < y) {
                    selectedIndexA = Math.max(selectedIndexA, i);
                } else if (word.getBoundary().top <= y) {
                    if (word.getBoundary().right < x) {
                        if (word.getBoundary().right > maxLeft) {
                            leftIndex = i;
                            maxLeft = word.getBoundary().right;
                        }
                    } else if (word.getBoundary().left <= x) {
                        // A direct hit returns the pair (i, i) unchanged, so the left and right
                        // neighbours are cleared to keep the later steps from moving it.
                        selectedIndexA = i;
                        selectedIndexB = i;
                        leftIndex = -1;
                        rightIndex = -1;
                        break;
                    } else if (word.getBoundary().left < minRight) {
                        rightIndex = i;
                        minRight = word.getBoundary().left;
                    }
                } else {
                    // The first word lying wholly below the point is the next word in reading
                    // order, and nothing after it can matter.
                    selectedIndexB = Math.min(selectedIndexB, i);
                    break;
                }
            }
        }
        // With a neighbour on each side, the lower index bounds A and the higher bounds B. For
        // example, left 4 and right 5 give A = max(A, 4) and B = min(B, 5). Left 6 and right 5
        // give A = max(A, 5) and B = min(B, 6).
        if (rightIndex != -1 && leftIndex != -1) {
            if (leftIndex < rightIndex) {
                selectedIndexA = Math.max(selectedIndexA, leftIndex);
                selectedIndexB = Math.min(selectedIndexB, rightIndex);
            } else {
                selectedIndexA = Math.max(selectedIndexA, rightIndex);
                selectedIndexB = Math.min(selectedIndexB, leftIndex);
            }
        } else if (leftIndex != -1) {
            // With only a word to the left, it precedes the point in "ltr" text and raises A. In
            // "rtl" text it follows the point and lowers B.
            final String dir = getTextDirection(page.paragraphs.get(p).words.get(leftIndex), null, page.paragraphs.get(p).words.get(leftIndex));
            if (dir.equals("rtl")) {
                selectedIndexB = Math.min(selectedIndexB, leftIndex);
            } else {
                selectedIndexA = Math.max(selectedIndexA, leftIndex);
            }
        } else if (rightIndex != -1) {
            // Mirror of the case above for a word only to the right.
            final String dir = getTextDirection(null, page.paragraphs.get(p).words.get(rightIndex), page.paragraphs.get(p).words.get(rightIndex));
            if (dir.equals("rtl")) {
                selectedIndexA = Math.max(selectedIndexA, rightIndex);
            } else {
                selectedIndexB = Math.min(selectedIndexB, rightIndex);
            }
        }
        return new Pair<Integer, Integer>(selectedIndexA, selectedIndexB);
    }

    /**
     * Returns (A, B): A is the highest paragraph whose start is before the point and B is the
     * lowest whose end is after it, or (i, i) when the point is inside paragraph i. For "rtl"
     * paragraphs the x tests are mirrored.
     */
    public static Pair<Integer, Integer> findParagraphIndexes(final ScalePoint pt, final EBookPage page) {
        final float x = pt.x;
        final float y = pt.y;
        int selectedIndexA = Integer.MIN_VALUE;
        int selectedIndexB = Integer.MAX_VALUE;
        for (int i = 0; i < page.paragraphs.size(); ++i) {
            final Paragraph paragraph = page.paragraphs.get(i);
            // Point inside paragraph i: that paragraph alone is the answer.
            if (paragraph.getBoundary().bottom >= y && paragraph.getBoundary().right >= x && paragraph.getBoundary().top <= y && paragraph.getBoundary().left <= x) {
                return new Pair<Integer, Integer>(i, i);
            }
            if (paragraph.dir.equals("ltr")) {
                if (paragraph.getBoundary().bottom >= y && paragraph.getBoundary().right >= x) {
                    selectedIndexB = Math.min(selectedIndexB, i);
                }
                if (paragraph.getBoundary().top <= y && paragraph.getBoundary().left <= x) {
                    selectedIndexA = Math.max(selectedIndexA, i);
                }
            } else if (paragraph.dir.equals("rtl")) {
                if (paragraph.getBoundary().bottom >= y && paragraph.getBoundary().left <= x) {
                    selectedIndexB = Math.min(selectedIndexB, i);
                }
                if (paragraph.getBoundary().top <= y && paragraph.getBoundary().right >= x) {
                    selectedIndexA = Math.max(selectedIndexA, i);
                }
            }
            // Once both sides name the same paragraph, later paragraphs cannot change the result.
            if (selectedIndexB == selectedIndexA) {
                break;
            }
        }
        // A side left as a sentinel takes the other side's value. For a point in the gap between
        // paragraphs 2 and 3, the result stays (2, 3).
        if (!isValidIndex(selectedIndexB)) {
            selectedIndexB = selectedIndexA;
        }
        if (!isValidIndex(selectedIndexA)) {
            selectedIndexA = selectedIndexB;
        }
        // nothing found: fall back to the first or the last paragraph
        if (!isValidIndex(selectedIndexA) && !isValidIndex(selectedIndexB) && page.paragraphs.size() > 0) {
            if (page.paragraphs.get(0).getBoundary().top >= y) {
                selectedIndexA = (selectedIndexB = 0);
            } else {
                selectedIndexA = (selectedIndexB = page.paragraphs.size() - 1);
            }
        }
        return new Pair<Integer, Integer>(selectedIndexA, selectedIndexB);
    }

    /**
     * Integer.MIN_VALUE and Integer.MAX_VALUE serve as the no index markers throughout the index
     * search.
     */
    public static boolean isValidIndex(final int index) {
        return index != Integer.MAX_VALUE && index != Integer.MIN_VALUE;
    }

    /**
     * Uses raw screen coordinates minus this view's screen position, so the event can come from a
     * different view.
     */
    public int hitTestAnnotationAt(final MotionEvent motionEvent) {
        final ScalePoint point = toScalePoint(this, motionEvent);
        return hitTestAnnotation(point);
    }

    /**
     * Returns the index in page.annotations of the annotation under the point, or -1. The list is
     * scanned from the end, so the annotation drawn last, on top, wins.
     */
    public int hitTestAnnotation(final ScalePoint point) {
        // The dp margins are converted to page fractions. For example, 15 px on a view 1000 px
        // wide is 0.015.
        final float halfIconWidth = MiscUtils.dpToPx(5f) / (float) viewWidth;
        final float halfIconHeight = MiscUtils.dpToPx(5f) / (float) viewHeight;
        final float iconWidth = MiscUtils.dpToPx(10f) / (float) viewWidth;
        final float iconHeight = MiscUtils.dpToPx(10f) / (float) viewHeight;
        if (page == null) {
            return -1;
        }
        if (page.annotations == null) {
            return -1;
        }
        for (int i = 0; i < page.annotations.size(); ++i) {
            final int idx = page.annotations.size() - i - 1;
            final Annotation annotation = page.annotations.get(idx);
            if (annotation.deleted_at == 0 && annotation.properties != null) {
                if (annotation.type.equals("highlight")) {
                    for (final Rectangle rect : getSelectionRectangles(annotation.properties.start, annotation.properties.end, page)) {
                        if (point.x >= rect.left - halfIconWidth && point.x <= rect.right + halfIconWidth && point.y >= rect.top - halfIconHeight && point.y <= rect.bottom + halfIconHeight) {
                            return idx;
                        }
                    }
                }
                if (annotation.type.equals("underline")) {
                    // Underlines are hit tested against the full line rectangle, not only the band
                    // drawn under it.
                    for (final Rectangle rect : getSelectionRectangles(annotation.properties.start, annotation.properties.end, page)) {
                        if (point.x >= rect.left - halfIconWidth && point.x <= rect.right + halfIconWidth && point.y >= rect.top - halfIconHeight && point.y <= rect.bottom + halfIconHeight) {
                            return idx;
                        }
                    }
                }
                if (annotation.type.equals("shape") && annotation.properties.points.size() == 1) {
                    final float x = annotation.properties.points.get(0).x;
                    final float y = annotation.properties.points.get(0).y;
                    // A note is hit within 10 dp of its point on each axis, a larger box than the
                    // dot drawn around it.
                    if (point.x < x - iconWidth || point.x > x + iconWidth || point.y < y - iconHeight || point.y > y + iconHeight) {
                        continue;
                    }
                    return idx;
                }
            }
        }
        return -1;
    }

    /**
     * While annotation is enabled, every event is consumed, and only the pointer that started the
     * gesture moves or commits it.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        PDFReaderManager.logVerbose(this, "annotationTouch : " + event.getX() + "," + event.getY());
        if (annotationEnabled) {
            final int action = event.getActionMasked();
            final int actionPointerId = event.getPointerId(event.getActionIndex());
            final int pointerIndex = event.getActionIndex();
            // A new pointer is adopted only when no gesture start is held, and clearSelection is
            // what resets that.
            if (startPoint == null) {
                pointerId = actionPointerId;
            }
            if (actionPointerId != pointerId) {
                return true;
            }
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    endPoint = null;
                    currentAnnotation = null;
                    // Pixel coordinates are divided by the view size so the point stays valid if
                    // the view is resized.
                    startPoint = new ScalePoint(event.getX(pointerIndex) / viewWidth, event.getY(pointerIndex) / viewHeight);
                    invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Commit does not call invalidate, and startPoint and endPoint stay set, so
                    // the preview keeps showing until clearSelection.
                    commitAnnotation();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    endPoint = new ScalePoint(event.getX(pointerIndex) / viewWidth, event.getY(pointerIndex) / viewHeight);
                    invalidate();
                    break;
                }
                // Lifting a second finger or a cancelled gesture also commits whatever was dragged
                // so far.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL: {
                    commitAnnotation();
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Highlight and underline need both points and a successful build, and are only stored for
     * getCurrentAnnotation. A shape needs just the start point and is also reported at once
     * through onAnnotationCreated. Any other case leaves currentAnnotation null.
     */
    private void commitAnnotation() {
        boolean skip = true;
        AnnotationProperties properties;
        if (annotationType.equals("highlight") && startPoint != null && endPoint != null) {
            properties = buildHighlight(startPoint, endPoint, page);
            if (properties != null) {
                currentAnnotation = new Annotation(annotationType, annotationText, annotationColor, properties);
                skip = false;
            }
        }
        if (annotationType.equals("underline") && startPoint != null && endPoint != null) {
            properties = buildUnderline(startPoint, endPoint, page);
            if (properties != null) {
                currentAnnotation = new Annotation(annotationType, annotationText, annotationColor, properties);
                skip = false;
            }
        }
        if (annotationType.equals("shape") && startPoint != null) {
            properties = new AnnotationProperties();
            final ScalePoint pt = (endPoint == null) ? new ScalePoint(startPoint) : new ScalePoint(endPoint);
            properties.points.add(pt);
            currentAnnotation = new Annotation(annotationType, annotationText, annotationColor, properties);
            PDFReaderManager.getInstance().getReaderCallback().onAnnotationCreated(currentAnnotation);
            skip = false;
        }
        if (skip) {
            currentAnnotation = null;
        }
    }

    /**
     * Uses raw screen coordinates minus the given view's screen position, divided by this view's
     * size.
     */
    private ScalePoint toScalePoint(final View view, final MotionEvent motionEvent) {
        final int[] location = {0, 0};
        view.getLocationOnScreen(location);
        final float x = motionEvent.getRawX() - location[0];
        final float y = motionEvent.getRawY() - location[1];
        return new ScalePoint(x / viewWidth, y / viewHeight);
    }

    public void setLeftMargin(final int leftMargin) {
        this.leftMargin = leftMargin;
    }

    /**
     * Does not redraw; the new index shows at the next invalidate.
     */
    public void setSelectedSearchIndex(final int selectedSearchIndex) {
        this.selectedSearchIndex = selectedSearchIndex;
    }

    public void setSelectedWordIndex(final int selectedWordIndex) {
        this.selectedWordIndex = selectedWordIndex;
    }

    public Annotation getCurrentAnnotation() {
        return currentAnnotation;
    }

    /**
     * Drops the gesture and the built annotation, which lets the next ACTION_DOWN choose a new
     * pointer.
     */
    public void clearSelection() {
        startPoint = null;
        endPoint = null;
        currentAnnotation = null;
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only these values are saved; page, the gesture points and currentAnnotation are not.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putString("bookToken", bookToken);
        bundle.putInt("leftMargin", leftMargin);
        bundle.putInt("selectedSearchIndex", selectedSearchIndex);
        bundle.putInt("selectedWordIndex", selectedWordIndex);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            bookToken = bundle.getString("bookToken");
            leftMargin = bundle.getInt("leftMargin");
            selectedSearchIndex = bundle.getInt("selectedSearchIndex");
            selectedWordIndex = bundle.getInt("selectedWordIndex");
            // Resets paint and colors, then reapplies the manager's current state so the tool, the
            // colors and the enabled flag match the reader again.
            initPaint();
            // The parent receives its own saved state from inside the bundle; any other Parcelable
            // is passed on unchanged.
            state = bundle.getParcelable("superState");
            onStateChanged(PDFReaderManager.getInstance().getCurrentState());
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onStateChanged(final PDFReaderState state) {
        annotationEnabled = state.annotationEnable;
        searchHitColor = PDFReaderManager.getInstance().getBookmarkColor();
        annotationColor = PDFReaderManager.getInstance().getAnnotationColor(state.annotationSelectedColor);
        annotationType = state.annotationType;
        annotationText = state.annotationText;
        // Updates the annotation just built in place when this view shows the reader's current
        // page, so changing the color, text or tool after a gesture changes what
        // getCurrentAnnotation returns.
        if (page != null && page.index == state.currentEBookPage && currentAnnotation != null) {
            currentAnnotation.color = annotationColor;
            currentAnnotation.text = annotationText;
            currentAnnotation.type = annotationType;
        }
        invalidate();
    }
}
