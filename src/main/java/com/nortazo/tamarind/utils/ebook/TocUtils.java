/*
 * Chooses a chapter extractor by file extension: "epub" goes to EpubUtils, "pdf" goes to PdfUtils
 * after PdfBox's Android resources are initialised with the given context, and anything else gives
 * an empty list.
 */
package com.nortazo.tamarind.utils.ebook;

import android.content.Context;

import com.nortazo.tamarind.model.Chapter;
import com.nortazo.tamarind.utils.FilenameUtils;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 目录工具类
 */
public class TocUtils {

    /**
     * 构建章节目录
     */
    public static List<Chapter> getLocalChapters(Context context, String bookId, String localPath) {

        String extension = FilenameUtils.getExtension(localPath);

        if ("epub".equals(extension)) {
            return EpubUtils.getLocalChapters(bookId, localPath);
        } else if ("pdf".equals(extension)) {
            // PdfBox-Android's resources must be initialised before a document is loaded, and this
            // runs on every PDF request.
            PDFBoxResourceLoader.init(context);
            return PdfUtils.getLocalChapters(bookId, localPath);
        }

        return new ArrayList();

    }

}
