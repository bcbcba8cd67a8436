package com.fenletix.payAndNonRenew.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * Shows the guide's pages, which link to each other as local files.
 */
public class GuideWebView extends WebView {

    /**
     * Wraps every case-insensitive match of the term, given after it, in a mark element.
     */
    private static final String HIGHLIGHT_SCRIPT = "(function(term) {"
            + " var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT), nodes = [], node;"
            + " while ((node = walker.nextNode())) nodes.push(node);"
            + " nodes.forEach(function(node) {"
            + "  var i = node.data.toLowerCase().indexOf(term);"
            + "  while (term && i >= 0) {"
            + "   var match = node.splitText(i);"
            + "   node = match.splitText(term.length);"
            + "   var mark = document.createElement('mark');"
            + "   match.parentNode.replaceChild(mark, match);"
            + "   mark.appendChild(match);"
            + "   i = node.data.toLowerCase().indexOf(term);"
            + "  }"
            + " });"
            + "})";

    public GuideWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setAllowFileAccess(true);
    }

    /**
     * Loads a page, jumps to the anchor and, once the page has loaded, highlights the search terms.
     *
     * @param anchor      the id to jump to, or null
     * @param searchTerms the text to highlight, or null for none
     */
    public void loadUrl(String url, String anchor, final String searchTerms) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                if (searchTerms != null) {
                    evaluateJavascript(HIGHLIGHT_SCRIPT + "(" + JSONObject.quote(searchTerms.toLowerCase()) + ")", null);
                }
            }
        });
        loadUrl(anchor == null ? url : url + "#" + anchor);
    }
}
