/*
 * Renders Markdown to HTML with commonmark, turns that into styled text, and sets it on a TextView
 * without trailing whitespace; the parser and renderer are built once and shared.
 */
package net.melvirix.android.jade.util;

import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownUtils {

   private static final Parser sParser = Parser.builder().build();
   private static final HtmlRenderer sRenderer = HtmlRenderer.builder().build();

   public static void applyMarkdown(TextView textView, String markdown) {
      CharSequence text = HtmlCompat.fromHtml(sRenderer.render(sParser.parse(markdown)), HtmlCompat.FROM_HTML_MODE_COMPACT);
      // The closing paragraph leaves line breaks behind
      int end = text.length();
      // Only the end is trimmed, and empty input gives empty text.
      while(end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
         end--;
      }
      textView.setText(text.subSequence(0, end));
   }
}
