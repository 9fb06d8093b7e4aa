package com.nortazo.tamarind.model.download;

import com.nortazo.tamarind.model.BookType;

/**
 * One entry of the Remote Config list SETTING_ENABLE_BOOK_DOWNLOADED: whether books of a type may
 * be downloaded, as {"type": ..., "enable": ...}.
 */
public class DownloadConfigItem {
    private BookType type;
    private boolean enable;

    public BookType getType() {
        return type;
    }

    public boolean isEnable() {
        return enable;
    }
}
