/*
 * Builds a synthetic block for a query's search page, with fixed label, title and type, an empty
 * id and a URL from buildSearchUrl.
 */
package com.welmerix.rateraide.desktop;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DesktopSerpBlock extends DesktopBlock {

  public static String buildSearchUrl(String query) {
    // An empty query or an encoding failure falls back to the base site URL; otherwise the query
    // is form-encoded, e.g. "a b" becomes "a+b".
    if (!query.isEmpty()) {
      try {
        String encodedQuery = URLEncoder.encode(query, "utf-8");
        return "https://www.google.com/search?q=" + encodedQuery + "&pws=0";
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return "https://www.google.com";
  }

  public static DesktopSerpBlock createSerpBlock(String query) {
    DesktopSerpBlock block = new DesktopSerpBlock();
    block.id = "";
    block.label = "SERP";
    block.title = "Google Search";
    block.type = "WEB";
    block.urls.add(buildSearchUrl(query));
    return block;
  }
}
