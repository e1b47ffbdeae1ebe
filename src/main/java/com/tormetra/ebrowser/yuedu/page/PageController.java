/*
 * Holds the loaded chapters in fictionList and caches each chapter's pages in pageCache by list
 * index; pagesOf builds them lazily from PageView's current size. Every position change goes
 * through moveTo, which chooses among three states: the page is shown, the index is past the list
 * (waiting for a chapter), or the view has no size yet. It then redraws and reports to
 * PageCallback. The package-private methods (hasNext, neighbour, drawPage, turnPrev,
 * onSizeChanged) serve PageView. Read-aloud stores a character range of the current page, and
 * drawPage colours the lines it covers.
 */
package com.tormetra.ebrowser.yuedu.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.tormetra.ebrowser.reader.ReadSettings;
import com.tormetra.ebrowser.yuedu.page.animation.PageAnimation;
import com.tormetra.ebrowser.yuedu.service.ReadAloudService;
import com.tormetra.publiccode.bean.chapter.ChapterEntity;
import com.tormetra.publiccode.noveltranscode.FictionBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paginates the loaded chapters (FictionBean) for PageView by the font size and spacing of
 * ReadSettings, draws the pages and keeps the reading position (chapter, page). Past the last
 * loaded chapter it waits for the next one ("loading"): the callback is told so, and the page
 * that asks for the chapter is reported as page 0 of a chapter that is not there yet.
 */
public class PageController {

    public interface PageCallback {
        /**
         * A message about loading; one containing "正在加载" means a chapter is awaited.
         */
        void onLoadStatus(String message);

        /**
         * The first page of the book is on screen.
         */
        void onBookShown();

        void onPageChanged(int chapterPos, int pagePos, int pageCount, boolean isStart);

        void onPageCount(int count);

        List<FictionBean> getFictionList();

        /**
         * The chapter on screen has no text.
         */
        void onEmptyChapter();
    }

    /**
     * lineStarts[i] is the offset of lines[i] within text. text is the lines joined, with '\n'
     * only after a line that ends a paragraph or the title. titleLines counts the leading lines
     * drawn with titlePaint.
     */
    private static class TxtPage {
        final List<String> lines = new ArrayList<>();
        final List<Integer> lineStarts = new ArrayList<>();
        int titleLines;
        final StringBuilder text = new StringBuilder();
    }

    /**
     * Set when the last chapter is known to have no successor: turning past it no longer asks for one.
     */
    public boolean noNextChapter;

    private final PageView pageView;
    private final PageCallback callback;
    private List<FictionBean> fictionList = new ArrayList<>();
    /**
     * Keyed by index in fictionList, so any change to the list's indexes must clear or remove
     * entries; empty lists are never stored.
     */
    private final Map<Integer, List<TxtPage>> pageCache = new HashMap<>();
    private int curChapterPos;
    private int curPagePos;
    /**
     * True from the start until moveTo first shows a real page.
     */
    private boolean loading = true;
    /**
     * Set by prepareJump and consumed by the next setFiction.
     */
    private boolean jumpPending;
    /**
     * Ensures onBookShown fires only once per controller.
     */
    private boolean shown;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint tipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * readStart and readEnd form a half-open range of offsets into the current page's text; -1
     * means no highlight. Every moveTo resets them.
     */
    private int readStart = -1;
    private int readEnd = -1;

    PageController(PageView pageView, PageCallback callback) {
        this.pageView = pageView;
        this.callback = callback;
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, pageView.getResources().getDisplayMetrics());
    }

    private float sp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, pageView.getResources().getDisplayMetrics());
    }

    private float marginH() {
        return dp(16);
    }

    private float marginTop() {
        return dp(36);
    }

    private float marginBottom() {
        return dp(32);
    }

    private void setupPaints() {
        ReadSettings settings = ReadSettings.getInstance();
        float textSize = sp(settings.getFontSize());
        textPaint.setTextSize(textSize);
        // Letter spacing is in ems, so the dp value is divided by the text size. For example, 2 dp
        // at density 2 is 4 px, and 4 / 36 px ≈ 0.11 em.
        textPaint.setLetterSpacing(dp(settings.getCharSpacing()) / textSize);
        titlePaint.setTextSize(textSize * 1.3f);
        titlePaint.setLetterSpacing(textPaint.getLetterSpacing());
        tipPaint.setTextSize(sp(12));
    }

    private float lineGap() {
        // For example, 36 px text with paraSpacing 1 gives an 18 px gap.
        return textPaint.getTextSize() * ReadSettings.getInstance().getParaSpacing() / 2f;
    }

    // ---- pagination ----

    private List<TxtPage> pagesOf(int chapterPos) {
        // null means the chapter is not in the list; an empty list means the view has no size yet.
        // Callers treat the two cases differently.
        if (chapterPos < 0 || chapterPos >= fictionList.size()) {
            return null;
        }
        List<TxtPage> pages = pageCache.get(chapterPos);
        if (pages == null) {
            pages = paginate(fictionList.get(chapterPos));
            // Not caching an empty result means the chapter is paginated again once the view has
            // been laid out.
            if (!pages.isEmpty()) {
                pageCache.put(chapterPos, pages);
            }
        }
        return pages;
    }

    /**
     * Breaks the chapter into lines that fit the page width and fills pages up to the page height;
     * the title starts the first page. Each page keeps its text (the lines, paragraphs ended by a
     * line break) and where each line starts in it.
     */
    private List<TxtPage> paginate(FictionBean fiction) {
        // Sizes are read from settings on each pagination; colours are set later, at draw time.
        setupPaints();
        List<TxtPage> pages = new ArrayList<>();
        int width = pageView.getWidth();
        int height = pageView.getHeight();
        float visibleWidth = width - 2 * marginH();
        float visibleHeight = height - marginTop() - marginBottom();
        // Before layout the width and height are 0, and an empty list is returned.
        if (visibleWidth <= 0 || visibleHeight <= 0) {
            return pages;
        }
        float lineGap = lineGap();
        float textHeight = textPaint.getTextSize();
        float titleHeight = titlePaint.getTextSize();

        TxtPage page = new TxtPage();
        float used = 0;
        String title = fiction.getTitle();
        if (!TextUtils.isEmpty(title)) {
            List<String> titleLines = breakLines(title.trim(), titlePaint, visibleWidth);
            for (int i = 0; i < titleLines.size(); i++) {
                // Only the last title line ends with '\n'. Title lines are not checked against the
                // page height and always go on the first page.
                addLine(page, titleLines.get(i), i == titleLines.size() - 1);
                page.titleLines++;
                used += titleHeight + lineGap;
            }
            // The two extra gaps after the title match the ones drawPage adds.
            used += lineGap * 2;
        }
        String content = fiction.getContent() == null ? "" : fiction.getContent();
        // A '\r' left over from "\r\n" is removed by trim; blank paragraphs are dropped entirely.
        for (String paragraph : content.split("\n")) {
            paragraph = paragraph.trim();
            if (paragraph.isEmpty()) {
                continue;
            }
            // Two U+3000 spaces indent each paragraph; they count in the line text and in the page
            // text offsets.
            List<String> lines = breakLines("\u3000\u3000" + paragraph, textPaint, visibleWidth);
            for (int i = 0; i < lines.size(); i++) {
                // A page break happens before a line that would overflow, but never on an empty
                // page, so a line taller than the area still gets placed. For example, with 1000
                // px of height and 36 px lines plus 18 px gaps, 18 lines use 972 px; 972 + 36 >
                // 1000, so the 19th line starts a new page.
                if (used + textHeight > visibleHeight && !page.lines.isEmpty()) {
                    pages.add(page);
                    page = new TxtPage();
                    used = 0;
                }
                addLine(page, lines.get(i), i == lines.size() - 1);
                used += textHeight + lineGap;
            }
            // The extra paragraph gap is matched in drawPage by the '\n' check.
            used += lineGap;
        }
        // The last page is kept even if it has no lines when it is the only one, so a chapter with
        // size always has at least one page.
        if (!page.lines.isEmpty() || pages.isEmpty()) {
            pages.add(page);
        }
        return pages;
    }

    private static void addLine(TxtPage page, String line, boolean endsParagraph) {
        page.lineStarts.add(page.text.length());
        page.lines.add(line);
        page.text.append(line);
        if (endsParagraph) {
            page.text.append('\n');
        }
    }

    private static List<String> breakLines(String text, Paint paint, float width) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int count = paint.breakText(text, start, text.length(), true, width, null);
            // Forcing at least one character keeps the loop moving; a character wider than the
            // width gets a line of its own.
            if (count <= 0) {
                count = 1;
            }
            lines.add(text.substring(start, start + count));
            start += count;
        }
        return lines;
    }

    // ---- drawing ----

    /**
     * Draws the page at (chapterPos, pagePos) into the bitmap; a missing chapter is drawn as the
     * loading page.
     */
    void drawPage(Bitmap bitmap, int chapterPos, int pagePos) {
        if (bitmap == null) {
            return;
        }
        ReadSettings settings = ReadSettings.getInstance();
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(settings.getBackgroundColor());
        int textColor = settings.getTextColor();
        textPaint.setColor(textColor);
        titlePaint.setColor(textColor);
        tipPaint.setColor(textColor);
        tipPaint.setAlpha(150);
        // This may paginate the chapter during the draw.
        List<TxtPage> pages = pagesOf(chapterPos);
        // Both a missing chapter and a view without size draw the centred tip, with its baseline
        // at mid height.
        if (pages == null || pages.isEmpty()) {
            String tip = "正在加载...";
            canvas.drawText(tip, (bitmap.getWidth() - tipPaint.measureText(tip)) / 2, bitmap.getHeight() / 2f, tipPaint);
            return;
        }
        // Clamps positions such as -1 from a neighbour of a chapter with no pages to 0.
        pagePos = Math.max(0, Math.min(pagePos, pages.size() - 1));
        TxtPage page = pages.get(pagePos);
        FictionBean fiction = fictionList.get(chapterPos);
        float x = marginH();
        String header = fiction.getTitle() == null ? "" : fiction.getTitle();
        // The header is the first 24 characters of the title, with its baseline 22 dp from the
        // top.
        canvas.drawText(header, 0, Math.min(header.length(), 24), x, dp(22), tipPaint);
        // 1-based, e.g. the third of twelve pages shows "3/12".
        String footer = (pagePos + 1) + "/" + pages.size();
        canvas.drawText(footer, bitmap.getWidth() - x - tipPaint.measureText(footer), bitmap.getHeight() - dp(12), tipPaint);

        // Only the current position is highlighted, and only while ReadAloudService.isRunning, so
        // neighbour pages drawn for animation stay plain.
        boolean highlight = chapterPos == curChapterPos && pagePos == curPagePos && readStart >= 0 && ReadAloudService.isRunning;
        float lineGap = lineGap();
        float y = marginTop();
        for (int i = 0; i < page.lines.size(); i++) {
            boolean title = i < page.titleLines;
            TextPaint paint = title ? titlePaint : textPaint;
            y += paint.getTextSize();
            int lineStart = page.lineStarts.get(i);
            int lineEnd = lineStart + page.lines.get(i).length();
            // A line is coloured when its range overlaps the read range, e.g. a line at 10..30
            // with a read range of 25..40 is coloured.
            if (highlight && lineStart < readEnd && lineEnd > readStart) {
                paint.setColor(Color.parseColor("#3385FF"));
            } else {
                paint.setColor(textColor);
            }
            canvas.drawText(page.lines.get(i), x, y, paint);
            y += lineGap;
            if (title && i == page.titleLines - 1) {
                y += lineGap * 2;
            } else if (i < page.lines.size() - 1 && page.text.charAt(Math.min(lineEnd, page.text.length() - 1)) == '\n') {
                y += lineGap;
            }
        }
        // Restores the normal colours so a highlight colour does not stay on the shared paints.
        textPaint.setColor(textColor);
        titlePaint.setColor(textColor);
    }

    void drawCurrent() {
        pageView.drawCurrentPage();
    }

    // ---- position ----

    boolean hasNext() {
        List<TxtPage> pages = pagesOf(curChapterPos);
        // Forward turns are blocked while waiting; nextPage is what starts the wait.
        if (loading || pages == null) {
            return false;
        }
        // Also true at the end of a chapter when another loaded chapter follows.
        return curPagePos < pages.size() - 1 || curChapterPos < fictionList.size() - 1;
    }

    boolean hasPrev() {
        if (loading) {
            // While waiting, going back is allowed to the chapter before the current position.
            return curChapterPos > 0 && !fictionList.isEmpty();
        }
        return curPagePos > 0 || curChapterPos > 0;
    }

    /**
     * The (chapter, page) one page forward (+1) or back (-1) from the current one.
     */
    int[] neighbour(int direction) {
        if (loading) {
            // This ignores direction. For example, with 3 chapters loaded and chapter 3 awaited,
            // it returns chapter 2 at its last page.
            int chapter = Math.min(curChapterPos, fictionList.size()) - 1;
            List<TxtPage> pages = pagesOf(chapter);
            return new int[]{chapter, pages == null ? 0 : pages.size() - 1};
        }
        List<TxtPage> pages = pagesOf(curChapterPos);
        int count = pages == null ? 0 : pages.size();
        if (direction > 0) {
            if (curPagePos < count - 1) {
                return new int[]{curChapterPos, curPagePos + 1};
            }
            // The next index may not be loaded yet; moveTo then enters the waiting state.
            return new int[]{curChapterPos + 1, 0};
        }
        if (curPagePos > 0) {
            return new int[]{curChapterPos, curPagePos - 1};
        }
        List<TxtPage> prev = pagesOf(curChapterPos - 1);
        // When the previous chapter has no pages yet, this yields -1, which moveTo clamps to 0.
        return new int[]{curChapterPos - 1, prev == null ? 0 : prev.size() - 1};
    }

    private void moveTo(int chapterPos, int pagePos) {
        // Leaving the waiting state also counts as a chapter change, so the page count is reported
        // after a wait.
        boolean chapterChanged = chapterPos != curChapterPos || loading;
        curChapterPos = chapterPos;
        List<TxtPage> pages = pagesOf(chapterPos);
        readStart = -1;
        readEnd = -1;
        // The position is kept without drawing or callbacks; onSizeChanged repeats this move once
        // the view has a size.
        if (pages != null && pages.isEmpty()) {
            // the chapter is here but the page has no size yet: shown once it has one
            loading = true;
            curPagePos = pagePos;
            return;
        }
        // The index is past the list. The loading page is drawn and reported as page 0 of 0 with
        // isStart set.
        if (pages == null) {
            loading = true;
            curPagePos = 0;
            drawCurrent();
            callback.onLoadStatus("正在加载...");
            callback.onPageChanged(curChapterPos, 0, 0, true);
            return;
        }
        loading = false;
        curPagePos = Math.max(0, Math.min(pagePos, pages.size() - 1));
        drawCurrent();
        callback.onLoadStatus("");
        if (!shown) {
            shown = true;
            callback.onBookShown();
        }
        // Fires on every move within a chapter that has no content.
        if (TextUtils.isEmpty(fictionList.get(chapterPos).getContent())) {
            callback.onEmptyChapter();
        }
        if (chapterChanged) {
            callback.onPageCount(pages.size());
        }
        // isStart is true only on arriving in a chapter at page 0, e.g. turning forward from the
        // previous chapter's last page; a backward turn lands on the last page and gives false.
        callback.onPageChanged(curChapterPos, curPagePos, pages.size(), chapterChanged && curPagePos == 0);
    }

    /**
     * Turns to the next page, into the next loaded chapter at a chapter's end. Past the last
     * loaded chapter it starts waiting for the next one and returns false.
     */
    public boolean nextPage() {
        if (hasNext()) {
            int[] next = neighbour(1);
            moveTo(next[0], next[1]);
            return true;
        }
        if (!loading && !noNextChapter && !fictionList.isEmpty()) {
            // At the end of the last loaded chapter this moves to index size, which enters the
            // waiting state and sends "正在加载...". It is skipped once noNextChapter is set or while
            // already waiting.
            moveTo(fictionList.size(), 0);
        }
        return false;
    }

    public void prevPage() {
        turnPrev();
    }

    boolean turnPrev() {
        if (!hasPrev()) {
            return false;
        }
        int[] prev = neighbour(-1);
        moveTo(prev[0], prev[1]);
        return true;
    }

    public void skipToPage(int chapterPos, int pagePos) {
        // A negative chapter becomes 0; the page is clamped in moveTo; a chapter beyond the list
        // enters the waiting state.
        moveTo(Math.max(0, chapterPos), pagePos);
    }

    /**
     * A chapter has been loaded: it replaces a loaded one with the same URL or is appended. After
     * prepareJump() it starts a new list.
     */
    public void setFiction(FictionBean fiction) {
        if (fiction == null) {
            return;
        }
        if (jumpPending) {
            jumpPending = false;
            fictionList = new ArrayList<>();
            pageCache.clear();
            // The arriving chapter becomes index 0 of a fresh list; curPagePos is left as it was.
            curChapterPos = 0;
        }
        for (int i = 0; i < fictionList.size(); i++) {
            String url = fictionList.get(i).getCurrentUrl();
            // Chapters are matched by getCurrentUrl; list entries with a null URL never match. A
            // replacement keeps its index, drops only that cache entry and leaves noNextChapter
            // unchanged.
            if (url != null && url.equals(fiction.getCurrentUrl())) {
                fictionList.set(i, fiction);
                pageCache.remove(i);
                return;
            }
        }
        fictionList.add(fiction);
        // An appended chapter may have a successor, so the end flag is cleared.
        noNextChapter = false;
    }

    /**
     * Shows the current chapter again, or the chapter that was awaited once it is there.
     */
    public void refreshChapter() {
        pageCache.remove(curChapterPos);
        // For example, while chapter 3 is awaited and the list grows to 4, min(3, 3) shows chapter
        // 3. If nothing arrived, min(3, 2) returns to chapter 2 at page 0, the page stored while
        // waiting.
        moveTo(Math.min(curChapterPos, Math.max(0, fictionList.size() - 1)), curPagePos);
    }

    /**
     * A chapter is about to be opened from the catalogue: the next chapter loaded starts a new list.
     */
    public void prepareJump() {
        jumpPending = true;
        // hasNext stays false and getCurrentChapter returns null until the next moveTo.
        loading = true;
        callback.onLoadStatus("正在加载...");
    }

    public void setFictionBeanList(List<FictionBean> list) {
        // The list is copied, so later changes to the caller's list do not shift indexes; the
        // position is not changed.
        fictionList = list == null ? new ArrayList<FictionBean>() : new ArrayList<>(list);
        pageCache.clear();
    }

    public List<FictionBean> getFictionBeanList() {
        // Returns the internal list itself, not a copy.
        return fictionList;
    }

    public int getCurChapterPos() {
        return curChapterPos;
    }

    public int getCurPagePos() {
        return curPagePos;
    }

    public int getCurrentPageNum() {
        // Same 0-based value as getCurPagePos.
        return curPagePos;
    }

    /**
     * The chapter on screen, or null while one is awaited.
     */
    public ChapterEntity getCurrentChapter() {
        if (loading || curChapterPos >= fictionList.size()) {
            return null;
        }
        FictionBean fiction = fictionList.get(curChapterPos);
        // A new ChapterEntity is built on each call from the title and the current URL.
        ChapterEntity chapter = new ChapterEntity();
        chapter.setTitle(fiction.getTitle());
        chapter.setLink(fiction.getCurrentUrl());
        return chapter;
    }

    public String getContent() {
        if (loading || curChapterPos >= fictionList.size()) {
            return null;
        }
        return fictionList.get(curChapterPos).getContent();
    }

    /**
     * Text of the page on screen (what read-aloud reads).
     */
    public String getCurrentText() {
        List<TxtPage> pages = pagesOf(curChapterPos);
        // Empty while waiting or out of range; sentenceEnd then finds no characters to scan.
        if (loading || pages == null || curPagePos >= pages.size()) {
            return "";
        }
        return pages.get(curPagePos).text.toString();
    }

    /**
     * Font size or spacing changed: paginate again and stay at the text that was on screen.
     */
    public void updateLayout() {
        List<TxtPage> pages = pagesOf(curChapterPos);
        // Counts the characters before the current page, including the '\n' marks, which the
        // second count below includes too.
        int offset = 0;
        if (!loading && pages != null) {
            for (int i = 0; i < curPagePos && i < pages.size(); i++) {
                offset += pages.get(i).text.length();
            }
        }
        pageCache.clear();
        // While waiting there is no position to keep; the cache is cleared and the loading page is
        // redrawn.
        if (loading) {
            drawCurrent();
            return;
        }
        pages = pagesOf(curChapterPos);
        int pagePos = 0;
        if (pages != null) {
            int seen = 0;
            // For example, old pages of 300 characters at page 2 give offset 600; with new pages
            // of 400, 400 is not over 600 but 800 is, so page 1 is chosen. If no page passes the
            // offset, the last page is used.
            for (int i = 0; i < pages.size(); i++) {
                seen += pages.get(i).text.length();
                if (seen > offset) {
                    pagePos = i;
                    break;
                }
                pagePos = i;
            }
        }
        // curPagePos is set directly rather than through moveTo, so no PageCallback events are
        // sent.
        curPagePos = pagePos;
        drawCurrent();
    }

    /**
     * The colours changed: redraw.
     */
    public void refreshPage() {
        drawCurrent();
    }

    /**
     * Paginates every chapter again (the page size may have changed) and redraws.
     */
    public void forceRefresh() {
        // Clears the cache for every chapter but paginates only the current one now; the others
        // are paginated when next needed.
        updateLayout();
    }

    public void updateDisplay() {
        // Covers waiting after nextPage when the caller later learns that no chapter will come.
        if (noNextChapter && loading && !fictionList.isEmpty()) {
            // no next chapter will come: back to the end of the last one
            List<TxtPage> pages = pagesOf(fictionList.size() - 1);
            moveTo(fictionList.size() - 1, pages == null ? 0 : pages.size() - 1);
            return;
        }
        drawCurrent();
    }

    public void setPageAnimation(PageAnimation.Mode mode) {
        pageView.setPageMode(mode);
    }

    /**
     * Read-aloud of the page started: mark its beginning.
     */
    public void startReadAloud(int textLength) {
        readStart = 0;
        // Never marks past the textLength the caller passes.
        readEnd = Math.min(textLength, sentenceEnd(0));
        drawCurrent();
    }

    /**
     * Read-aloud reached the given character of the page: mark that sentence.
     */
    public void updateReadNumber(int readNumber) {
        readStart = readNumber;
        readEnd = sentenceEnd(readNumber);
        drawCurrent();
    }

    /**
     * Returns the offset just after the first sentence end at or after from, e.g. "你好。再见" from 0
     * gives 3; with none, the text length.
     */
    private int sentenceEnd(int from) {
        String text = getCurrentText();
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            // Full-width and ASCII sentence marks plus the paragraph break all end a sentence.
            if (c == '\n' || c == '。' || c == '！' || c == '？' || c == '；' || c == '!' || c == '?' || c == ';') {
                return i + 1;
            }
        }
        return text.length();
    }

    int getCurrentChapterIndex() {
        return curChapterPos;
    }

    int getCurrentPageIndex() {
        return curPagePos;
    }

    void onSizeChanged() {
        // Repeats a move that was deferred for lack of size. A waiting position past the list
        // fails this test and falls to updateLayout, which just redraws the loading page.
        if (loading && curChapterPos < fictionList.size()) {
            moveTo(curChapterPos, curPagePos);
            return;
        }
        updateLayout();
    }
}
