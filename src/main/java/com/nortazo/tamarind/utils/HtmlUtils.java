/*
 * Converts HTML to plain text by parsing it with Jsoup and walking the body depth-first. Non-blank
 * text nodes are appended in document order, and a newline follows each br and p element after its
 * children. htmlToTextSafe returns the input unchanged on any failure, while htmlToText lets the
 * error propagate.
 */
package com.nortazo.tamarind.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HtmlUtils {

    public static String htmlToTextSafe(String html) {
        try {
            // A null charset lets Jsoup detect the encoding from a BOM or meta tag, falling back
            // to UTF-8, which matches these bytes.
            Document doc = Jsoup.parse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), null, "");
            Element body = doc.body();
            return buildStringFromNode(body).toString();
        } catch (Exception e) {
            return html;
        }
    }

    public static String htmlToText(String html) throws IOException {
        Document doc = Jsoup.parse(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), null, "");
        Element body = doc.body();
        return buildStringFromNode(body).toString();
    }

    /**
     * Whitespace-only text nodes are dropped and text() normalises inner whitespace, so "<p>a</p>
     * <p>b</p>" gives "a\nb\n" and "x<br>y" gives "x\ny".
     */
    private static StringBuffer buildStringFromNode(Node node) {
        StringBuffer buf = new StringBuffer();
        if (node instanceof TextNode) {
            TextNode text = (TextNode) node;
            if (StringUtils.isNotBlank(text.text())) {
                buf.append(text.text());
            }
        }
        for (Node child : node.childNodes()) {
            buf.append(buildStringFromNode(child));
        }
        if (node instanceof Element) {
            Element e = (Element) node;
            String tagName = e.tagName();
            if ("br".equals(tagName)) {
                buf.append("\n");
            }
            if ("p".equals(tagName)) {
                buf.append("\n");
            }
        }
        return buf;
    }

}
