/*
 * Static decoders that turn news responses into a HashMap holding either an "error" ServerError or
 * a "data" entry, plus paging counts where the response gives them. Each first checks
 * ServerError.parse and returns that error as is. Any exception during parsing becomes a
 * ServerError with code "-1" and the translated ERR_GENERAL text, with "(xxx)" replaced by the
 * exception message in parentheses. decodeSGXNews and decodeIDCNews return null instead of a map.
 */
package com.gartador.stocktrader.ui.isl.main;

import com.gartador.stocktrader.error.ServerError;
import com.gartador.stocktrader.ui.entity.News;
import com.gartador.stocktrader.ui.entity.SharexplorerNews;

import app.core.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DINewsDataCenter {

  /**
   * Reads the "data" array into News objects and adds "total" and "records_per_page".
   */
  public static HashMap<String, Object> decodeDJNews(String content) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    ServerError err = ServerError.parse(content);
    if (err != null) {
      result.put("error", err);
      return result;
    }

    List<News> newsList = new ArrayList<>();
    Integer total = 0;
    Integer recordsPerPage = 0;
    try {
      JSONObject response = new JSONObject(content);
      JSONArray data = response.getJSONArray("data");

      // A non-numeric total or page size sets both to 0 and parsing goes on. A missing key throws
      // JSONException, which the outer catch turns into the general error.
      try {
        total = Integer.parseInt(response.getString("total"));
        recordsPerPage = Integer.parseInt(response.getString("records_per_page"));
      }
      catch (NumberFormatException e) {
        total = 0;
        recordsPerPage = 0;
      }


      for (int i = 0;i < data.length();i++) {
        JSONObject nextNews = data.getJSONObject(i);
        News news = new News();
        // Each News is added before its fields are set. This is harmless because an exception on
        // any entry returns only the error and drops the whole list.
        newsList.add(news);
        news.setNewsID(nextNews.getString("235"));
        // The heading is HTML-unescaped and then stripped of newlines, so newlines produced by
        // entities are removed too.
        news.setHeading(StringEscapeUtils.unescapeHtml4(nextNews.getString("264")).replace("\n", ""));
        news.setDate(nextNews.getString("1024"));
        // The related-companies text is unescaped before being split, so escaped "<br>" tags also
        // split. For example, "A&lt;br&gt;B" becomes "A<br>B" and then ["A", "B"].
        news.setRelatedCompanies(parseRelatedCompanies(StringEscapeUtils.unescapeHtml4(nextNews.getString("12402"))));
      }
    } catch (Exception e) {
      ServerError error = new ServerError();
      error.setErrorCode("-1");
      error.setErrorMessage(LanguageManager.getInstance().translate(
          "ERR_GENERAL").replace("(xxx)", "(" + e.getMessage() + ")"));
      result.put("error", error);
      return result;
    }

    result.put("data", newsList);
    result.put("total", total);
    result.put("records_per_page", recordsPerPage);
    return result;
  }

  public static HashMap<String, Object> decodeSGXNews(String content) {
    // not implemented
    return null;
  }

  /**
   * Decodes a single article from an object with "header", "content" and "time". Unlike the list
   * decoders, a failure falls through to the common return, with "error" set and no "data".
   */
  public static HashMap<String, Object> decodeNewsContent(String content) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    ServerError err = ServerError.parse(content);
    if (err != null) {
      result.put("error", err);
      return result;
    }

    try {
      JSONObject newsContentObj = new JSONObject(content);

      News newsContent = new News();
      newsContent.setHeading(StringEscapeUtils.unescapeHtml4(newsContentObj.getString("header")));
      newsContent.setContent(StringEscapeUtils.unescapeHtml4(newsContentObj.getString("content")));
      newsContent.setDate(newsContentObj.getString("time"));
      result.put("data", newsContent);
    } catch (Exception e) {
      ServerError error = new ServerError();
      error.setErrorCode("-1");
      error.setErrorMessage(LanguageManager.getInstance().translate(
          "ERR_GENERAL").replace("(xxx)", "(" + e.getMessage() + ")"));
      result.put("error", error);
    }
    return result;
  }

  // utility methods
  public static ArrayList<String> parseRelatedCompanies(String relatedCompanies) {
    // String.split drops trailing empty pieces, so "A<br>B<br>" gives ["A", "B"], while an empty
    // string gives a one-element list holding "". A null argument throws.
    return new ArrayList<String>(Arrays.asList(relatedCompanies.split("<br>")));
  }

  /**
   * Same shape as decodeDJNews but for SharexplorerNews, and only "total" is added. A non-numeric
   * total becomes 0.
   */
  public static HashMap<String, Object> decodeShareXplorerNews(String content) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    ServerError err = ServerError.parse(content);
    if (err != null) {
      result.put("error", err);
      return result;
    }

    List<SharexplorerNews> newsList = new ArrayList<>();
    Integer total = 0;
    try {
      JSONObject response = new JSONObject(content);
      JSONArray data = response.getJSONArray("data");

      try {
        total = Integer.parseInt(response.getString("total"));
      }
      catch (NumberFormatException e) {
        total = 0;
      }

      for (int i = 0;i < data.length();i++) {
        JSONObject nextNews = data.getJSONObject(i);
        SharexplorerNews news = new SharexplorerNews();
        newsList.add(news);
        // Newlines are removed before unescaping here, so any newline produced by an entity stays
        // in the header.
        news.setHeader(StringEscapeUtils.unescapeHtml4(nextNews.getString("HT").replace("\n", "")));
        news.setPublicDate(nextNews.getString("CT"));
        news.setStoryId(nextNews.getString("StoryId"));
      }
    } catch (Exception e) {
      ServerError error = new ServerError();
      error.setErrorCode("-1");
      error.setErrorMessage(LanguageManager.getInstance().translate(
              "ERR_GENERAL").replace("(xxx)", "(" + e.getMessage() + ")"));
      result.put("error", error);
      return result;
    }

    result.put("data", newsList);
    result.put("total", total);

    return result;
  }

  /**
   * The whole response body, once unescaped, is used as the article content; it is not parsed as
   * JSON.
   */
  public static HashMap<String, Object> decodeShareXplorerNewsContent(String content) {
    HashMap<String, Object> result = new HashMap<String, Object>();
    ServerError err = ServerError.parse(content);
    if (err != null) {
      result.put("error", err);
      return result;
    }

    try {
      SharexplorerNews newsContent = new SharexplorerNews();
      newsContent.setContent(StringEscapeUtils.unescapeHtml4(content));
      result.put("data", newsContent);
    } catch (Exception e) {
      ServerError error = new ServerError();
      error.setErrorCode("-1");
      error.setErrorMessage(LanguageManager.getInstance().translate(
              "ERR_GENERAL").replace("(xxx)", "(" + e.getMessage() + ")"));
      result.put("error", error);
      return result;
    }
    return result;
  }

  public static HashMap<String, Object> decodeIDCNews(String content) {
    // not implemented
    return null;
  }

}
