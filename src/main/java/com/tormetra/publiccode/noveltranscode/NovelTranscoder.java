/*
 * transcode parses the HTML with the page URL as base and accepts it only if the title passes one
 * of the two title patterns. It then scans every body element for the one with the most
 * non-whitespace text of its own, and rejects the page when that count is under MIN_TEXT. The
 * winning text becomes the content, and two link searches fill the catalogue and next-chapter
 * URLs. regexExt is shared static state loaded by init, so init must run first for the server's
 * pattern to apply.
 */
package com.tormetra.publiccode.noveltranscode;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.util.regex.Pattern;

/**
 * The novel transcoder: turns a chapter page into a FictionBean for the reader (title, text,
 * catalogue and next-chapter links). A page is a chapter when its title names one ("第…章") or
 * matches the extra pattern the server sends ("noveltranscoderegexext", saved by
 * AppPrefs.saveNovelTranscodeRegexExt), and it holds a block of text.
 */
public class NovelTranscoder {
    /** The server's extra chapter-title pattern; "" when none was sent. */
    public static String regexExt = "";

    /**
     * Matches for example "第12章" or "第三回" anywhere in the title; the number may be digits or
     * Chinese numerals.
     */
    private static final Pattern CHAPTER_TITLE = Pattern.compile("第[0-9零一二三四五六七八九十百千万两]+[章节回卷]");
    private static final Pattern CATALOG_LINK = Pattern.compile("目录|章节列表|全部章节|返回书页");
    private static final Pattern NEXT_LINK = Pattern.compile("下一章|下一页");
    /**
     * Counts non-whitespace characters, so a page whose largest text block has 99 of them is
     * rejected.
     */
    private static final int MIN_TEXT = 100;

    /** Loads the saved rules. */
    public static void init(Activity activity) {
        regexExt = activity.getSharedPreferences("config", Context.MODE_PRIVATE).getString("spNovelTranscodeRegexExt", "");
    }

    /** The chapter on the page at url, or null when the page holds none. */
    public static FictionBean transcode(String url, String html) {
        Document doc = Jsoup.parse(html, url);
        Element heading = doc.selectFirst("h1");
        // Falls back to the document's title element when the page has no h1.
        String title = heading != null ? heading.text() : doc.title();
        // regexExt is compiled again on each call, and an invalid pattern throws
        // PatternSyntaxException out of transcode.
        if (!CHAPTER_TITLE.matcher(title).find() && (TextUtils.isEmpty(regexExt) || !Pattern.compile(regexExt).matcher(title).find())) {
            return null;
        }
        // the text block: the element with the most text of its own (text and <p> children, lines at <br>)
        String content = "";
        int letters = 0;
        // getAllElements includes body itself, so text written directly inside body also competes.
        for (Element element : doc.body().getAllElements()) {
            String text = ownText(element);
            int count = text.replaceAll("\\s", "").length();
            // Strictly greater, so on a tie the element that comes first in document order wins.
            if (count > letters) {
                content = text;
                letters = count;
            }
        }
        if (letters < MIN_TEXT) {
            return null;
        }
        FictionBean fiction = new FictionBean();
        fiction.setCurrentUrl(url);
        fiction.setTitle(title);
        fiction.setContent(content.trim());
        fiction.setCatalogUrl(link(doc, CATALOG_LINK));
        fiction.setNextUrl(link(doc, NEXT_LINK));
        return fiction;
    }

    private static String ownText(Element element) {
        StringBuilder text = new StringBuilder();
        for (Node node : element.childNodes()) {
            if (node instanceof TextNode) {
                text.append(((TextNode) node).text().trim());
            } else if (node instanceof Element && ((Element) node).tagName().equals("br")) {
                text.append('\n');
            } else if (node instanceof Element && ((Element) node).tagName().equals("p")) {
                // A p child adds its whole text, nested tags included, framed by line breaks;
                // other child elements such as span add nothing.
                text.append('\n').append(((Element) node).text()).append('\n');
            }
        }
        return text.toString();
    }

    /** The address of the first link whose text matches, or "". */
    private static String link(Document doc, Pattern text) {
        for (Element a : doc.select("a[href]")) {
            // absUrl resolves a relative href against the base URL given to Jsoup.parse. The http
            // prefix test accepts https too and drops javascript: and other non-web links.
            if (text.matcher(a.text()).find() && a.absUrl("href").startsWith("http")) {
                return a.absUrl("href");
            }
        }
        return "";
    }
}
