/*
 * Tests that SmileyParser.replaceSmileys produces HTML that Html.fromHtml, with HtmlImageGetter
 * resolving each image, renders as one ImageSpan per smiley code, keeps the text around the codes,
 * and turns a URL into a URLSpan. Every code that SmileyList and ShortSmileyList offer is rendered
 * on its own and must map to the drawable entry name of its own index.
 */
package com.zalrebex.vauxtalk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import com.zalrebex.vauxtalk.model.HtmlImageGetter;
import com.zalrebex.vauxtalk.model.IndexedLabel;
import com.zalrebex.zangi.ZangiApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class SmileyParserTest {

    /**
     * Each image source that replaceSmileys writes is resolved through HtmlImageGetter; no tag
     * handler is given, so unknown tags are left to Html.fromHtml.
     */
    private static Spanned render(String text) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        return Html.fromHtml(SmileyParser.replaceSmileys(text), new HtmlImageGetter(res, false), null);
    }

    @Test
    public void codesInAMessageBecomeSmileyImages() {
        Spanned s = render("hi :) and (heart) <b>");
        ImageSpan[] spans = s.getSpans(0, s.length(), ImageSpan.class);
        assertEquals(2, spans.length);
        assertEquals("smile_smile", spans[0].getSource());
        assertEquals("heart_smile", spans[1].getSource());
        assertNotNull(spans[0].getDrawable());
        assertTrue(s.toString().startsWith("hi "));
        // The typed "<b>" must come out as literal text, so it has to reach Html.fromHtml escaped;
        // as a real tag it would be dropped.
        assertTrue(s.toString().endsWith(" <b>"));
    }

    @Test
    public void everyCodeOfThePickersShowsItsOwnDrawable() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<IndexedLabel> all = new ArrayList<>(new SmileyList().getSmileys());
        all.addAll(new ShortSmileyList().getSmileys());
        for (IndexedLabel smiley : all) {
            // An image takes a single character in the rendered text, which is shorter than the
            // code, so label length + 1 safely covers the whole span range.
            ImageSpan[] spans = render(smiley.getLabel()).getSpans(0, smiley.getLabel().length() + 1, ImageSpan.class);
            assertEquals(smiley.getLabel(), 1, spans.length);
            // The span's source is the drawable's resource entry name, as "smile_smile" for ":)"
            // in the first test, so each code must point at its own drawable.
            assertEquals(smiley.getLabel(), res.getResourceEntryName(smiley.getIndex()), spans[0].getSource());
        }
    }

    @Test
    public void aLinkInTheTextBecomesALink() {
        Spanned s = render("see http://example.com/a ok");
        URLSpan[] links = s.getSpans(0, s.length(), URLSpan.class);
        assertEquals(1, links.length);
        assertEquals("http://example.com/a", links[0].getURL());
        // a keyboard capitalises a link that starts a sentence
        s = render("Http://example.com/b");
        assertEquals(1, s.getSpans(0, s.length(), URLSpan.class).length);
    }
}
