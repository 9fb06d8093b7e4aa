/*
 * Known book sources, each with a domain and a name; for every constant the name equals the
 * constant's own name, and manual has an empty domain. of maps a domain string back to its
 * constant.
 */
package com.nortazo.tamarind.model;

import java.util.Arrays;

public enum BookSource {

    tusachvui("tusachvui.com", "tusachvui"),
    truyenfull("truyenfull.vn", "truyenfull"),
    truyenfullcom("truyenfull.com", "truyenfullcom"),
    truyenchu("truyenchu.vn", "truyenchu"),
    aztruyen("aztruyen.com", "aztruyen"),
    dtv("dtv-ebook.com", "dtv"),
    tvn("tvn-eb.com", "tvn"),
    tiemsach("tiemsach.org", "tiemsach"),
    nhasachmienphi("nhasachmienphi.com", "nhasachmienphi"),
    thuviensach("thuviensach.vn", "thuviensach"),
    thuvienpdf("thuvienpdf.com", "thuvienpdf"),
    isach("isach.info", "isach"),
    hieusach24h("hieusach24h.com", "hieusach24h"),
    truyenvn("truyenvnmoi.com", "truyenvn"),
    alotruyentranh("alotruyentranh.com", "alotruyentranh"),
    nhattruyenz("nhattruyenz.com", "nhattruyenz"),
    nhattruyen24("nhattruyen24.com", "nhattruyen24"),
    nettruyento("nettruyento.com", "nettruyento"),
    nettruyenio("nettruyenio.com", "nettruyenio"),
    nettruyenus("nettruyenus.com", "nettruyenus"),
    nettruyenup("nettruyenup.vn", "nettruyenup"),
    tudiendanhngon("tudiendanhngon.vn", "tudiendanhngon"),
    nghetruyenma("nghetruyenma.net", "nghetruyenma"),
    tramsach("tramsach.vn", "tramsach"),
    truyenfic("truyenfic.com", "truyenfic"),
    sachhoc("sachhoc.com", "sachhoc"),
    manual("", "manual"),
    ;

    private String domain;

    private String name;

    BookSource(String domain, String name) {
        this.domain = domain;
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public String getName() {
        return name;
    }

    /**
     * Matching is exact and case-sensitive and the first match wins. An unknown domain or null
     * yields null, and an empty string yields manual.
     */
    public static BookSource of(String domain) {
        return Arrays.stream(BookSource.values())
            .filter(bs -> bs.getDomain().equals(domain))
            .findFirst()
            .orElse(null);
    }
}
