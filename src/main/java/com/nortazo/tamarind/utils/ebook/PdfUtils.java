/*
 * Builds a flat chapter list from a PDF's outline (bookmarks) using PdfBox for Android.
 * getLocalChapters loads the document, and browseTocs recursively walks the outline items,
 * resolving each to a 1-based page number and an href of the form publication.pdf#page=N.
 * buildChapters then flattens the Toc tree depth-first with a shared weight counter. The document
 * is closed on both the normal and the exception path.
 */
package com.nortazo.tamarind.utils.ebook;

import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.model.toc.Toc;
import com.nortazo.tamarind.utils.DataUtils;
import com.nortazo.tamarind.utils.FilenameUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentCatalog;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import com.tom_roush.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;

public final class PdfUtils {

    /**
     * Returns an empty list for a non-"pdf" extension (case-sensitive), for a document without an
     * outline, or when any step throws.
     */
    public static List<Chapter> getLocalChapters(String bookId, String localPath) {

        PDDocument document = null;
        List<Chapter> chapters = new LinkedList<>();

        AtomicInteger weight;

        try {

            if (FilenameUtils.getExtension(localPath).equals("pdf")) {
                document = PDDocument.load(new File(localPath));
            } else {
                return new ArrayList();
            }

            PDDocumentCatalog doc = document.getDocumentCatalog();

            // Document have outline ?
            PDDocumentOutline outline = doc.getDocumentOutline();

            // Without an outline, chapters stays the empty LinkedList created above.
            if (outline != null) {
                // 格式化目录
                List<Toc> tocs = PdfUtils.browseTocs(document, outline, 0);
                // 这个参数在方法之间传递，保证目录编号不重复
                weight = new AtomicInteger(0);
                // 初始化目录级别
                int level = 0;
                // 目录组装成章节
                chapters = buildChapters(bookId, tocs, weight, level);
            }

            if (document != null) {
                document.close();
            }

            return chapters;

        } catch (Exception e) {
            // Closing here covers failures after a successful load; any error from close is
            // ignored so that an empty list is still returned.
            if (document != null) {
                try {
                    document.close();
                } catch (IOException ignored) {
                }
            }
            return new ArrayList();
        }

    }


    /**
     * Uses the same pre-order flattening and shared weight counter as the EPUB path. Because the
     * href holds only the page number, two outline entries pointing at the same page get identical
     * chapter ids.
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
     * Adds two tab characters per nesting level, so level 1 gives two tabs and level 2 gives four.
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
    private static List<Toc> browseTocs(PDDocument document, PDOutlineNode node, Integer level) throws IOException {

        // Walks the siblings under node through getFirstChild and getNextSibling, and each item is
        // then used as the node for its own children.
        List<Toc> tocs = new LinkedList<>();
        PDOutlineItem current = node.getFirstChild();

        while (current != null) {

            // The page number is 1-based and found by scanning pages from the start for every
            // outline item, so the cost grows with items times pages. In a 10-page document, an
            // item pointing at the third page gets 3, while an item whose destination matches no
            // page ends with 11.
            int i = 1;
            Iterable<PDPage> pages = document.getDocumentCatalog().getPages();

            Iterator<PDPage> it = pages.iterator();

            while (it.hasNext()) {

                PDPage currentPage = it.next();

                // Outline's page found
                if (currentPage.equals(current.findDestinationPage(document))) {
                    break;
                }

                i++;

            }

            Toc toc = new Toc();
            toc.setTitle(current.getTitle());
            // The concatenation happens before String.format, which receives no arguments; for
            // page 3 the result is "publication.pdf#page=3".
            toc.setHref(String.format("publication.pdf#page=" + i));
            toc.setPage(i);

            // An item without children returns an empty list here, because its getFirstChild is
            // null.
            List<Toc> childTocs = browseTocs(document, current, level + 1);
            toc.setChildren(childTocs);

            tocs.add(toc);

            // move on to the next sibling
            current = current.getNextSibling();

        }

        return tocs;

    }

}
