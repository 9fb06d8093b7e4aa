/*
 * Reads an EPUB file's table of contents with epublib and flattens it into an ordered chapter
 * list. getLocalChapters parses the book, then browseTocs and addTocChild turn the TOCReference
 * tree into a Toc tree with percent-encoded hrefs. buildChapters walks that tree depth-first and
 * shares one AtomicInteger across every level, so chapter weights follow reading order. Any
 * failure yields an empty list.
 */
package com.nortazo.tamarind.utils.ebook;

import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.toc.Toc;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.FilenameUtils;
import com.google.common.escape.Escaper;
import com.google.common.net.PercentEscaper;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;
import nl.siegmann.epublib.epub.EpubReader;

import org.apache.commons.collections4.CollectionUtils;

public final class EpubUtils {

    /**
     * Returns an empty list when the extension is not "epub" or when parsing throws; the exception
     * is swallowed without logging.
     */
    public static List<Chapter> getLocalChapters(String bookId, String localPath) {

        List<Chapter> chapters;

        AtomicInteger weight;

        try {

            // The comparison is case-sensitive, so an extension such as "EPUB" produces an empty
            // list.
            if (!FilenameUtils.getExtension(localPath).equals("epub")) {
                return new ArrayList();
            }

            Book book;
            // The try-with-resources closes the file stream as soon as the book has been parsed,
            // including when readEpub throws.
            try (FileInputStream epubInputStream = new FileInputStream(localPath)) {
                // 解析epub文件
                book = new EpubReader().readEpub(epubInputStream);
            }
            // 获取目录
            TableOfContents tableOfContents = book.getTableOfContents();
            // 格式化目录
            List<Toc> tocs = EpubUtils.browseTocs(tableOfContents.getTocReferences());
            // 这个参数在方法之间传递，保证目录编号不重复
            weight = new AtomicInteger(0);
            // 初始化目录级别
            int level = 0;
            // 目录组装成章节
            chapters = buildChapters(bookId, tocs, weight, level);

            return chapters;

        } catch (Exception e) {
        }

        // Reached only after an exception has been caught above.
        return new ArrayList();

    }


    /**
     * Emits each entry before its children (pre-order). For example, A with children A1 and A2,
     * followed by B, gives weights A=0, A1=1, A2=2, B=3, and A1's name starts with two tabs. The
     * id is bookId plus the MD5 of the href, so two entries with the same href get the same id.
     */
    private static List<Chapter> buildChapters(String bookId, List<Toc> tocs, AtomicInteger weight, int level) {

        List<Chapter> chapters = new LinkedList<>();

        for (int i = 0; i < tocs.size(); i++) {

            Toc toc = tocs.get(i);
            Chapter chapter = new Chapter();
            chapter.setId(String.format("%s_%s", bookId, DataUtils.MD5Hash(toc.getHref())));
            chapter.setBookId(bookId);
            chapter.setName(String.format("%s%s", buildLeftPad(level), toc.getTitle()));
            chapter.setHref(toc.getHref());
            chapter.setWeight(weight.getAndIncrement());
            // The timestamp is read once per chapter, so chapters from one call can differ by a
            // few milliseconds.
            chapter.setTime(System.currentTimeMillis());

            chapters.add(chapter);

            // 有子目录的情况就递归
            if (CollectionUtils.isNotEmpty(toc.getChildren())) {
                List<Chapter> childChapters = buildChapters(bookId, toc.getChildren(), weight, level + 1);
                chapters.addAll(childChapters);
            }

        }

        return chapters;

    }


    /**
     * Adds two tab characters per level: level 0 gives an empty string and level 2 gives four
     * tabs.
     */
    private static String buildLeftPad(int level) {

        StringBuilder sb = new StringBuilder("");

        for (int i = 0; i < level; i++) {
            sb.append("\t\t");
        }

        return sb.toString();

    }


    /**
     * 浏览目录
     */
    private static List<Toc> browseTocs(List<TOCReference> tocReferences) {

        List<Toc> tocs = new LinkedList<>();

        // CollectionUtils.isEmpty also treats a null list as empty, so a book without TOC
        // references yields an empty list.
        if (CollectionUtils.isEmpty(tocReferences)) {
            return tocs;
        }

        for (TOCReference tocReference : tocReferences) {
            tocs.add(addTocChild(tocReference));
        }

        return tocs;

    }


    /**
     * 递归添加子孙级
     */
    private static Toc addTocChild(TOCReference tocReference) {

        // Recurses once per nesting level, so the recursion depth equals the depth of the book's
        // table of contents.
        String title = tocReference.getTitle();
        Toc toc = new Toc();
        toc.setTitle(title);
        toc.setHref(encodeHref(tocReference.getCompleteHref()));
        // Children is always a non-null list, even for leaves, so buildChapters' isNotEmpty check
        // only has to test for entries.
        toc.setChildren(new LinkedList<>());

        if (CollectionUtils.isNotEmpty(tocReference.getChildren())) {
            for (TOCReference reference : tocReference.getChildren()) {
                Toc subToc = addTocChild(reference);
                toc.getChildren().add(subToc);
            }
        }

        return toc;

    }


    /**
     * 目录的href可能未编码，编码后才是正确的引用。
     */
    private static String encodeHref(String href) {

        // Only the part before the first '#' is escaped, and the fragment stays as written. '%' is
        // in the safe set, so existing escapes like %20 are kept, while a space becomes %20 rather
        // than '+'. For example, "Text/ch 1.html#sec 2" becomes "Text/ch%201.html#sec 2". If
        // anything throws, including a null href, the input is returned unchanged.
        try {
            String tail = "";
            String base = "";

            if (href.contains("#")) {
                String[] rs = href.split("#", 2);
                base = rs[0];
                tail = rs[1];
            } else {
                base = href;
            }

            // 使用Google Common编码器
            Escaper escaper = new PercentEscaper("-._~!$'()*,;&=@:+/?%", false);
            base = escaper.escape(base);

            // The '#' is added back only if the input had one, so "a.html#" keeps its trailing '#'
            // with an empty tail.
            href = base + (!href.contains("#") ? "" : "#") + tail;
        } catch (Exception e) {
        }

        return href;

    }

}
