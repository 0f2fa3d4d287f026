package com.zensavik.utils;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a small, well-formed (XHTML-like) markup into a styled Spanned, reading it with the given
 * SAX parser. Handles b/strong, i/em, u, s/strike/del, big/small, sup/sub, tt, br, p/div/h1-h6,
 * font (color, size in px, face) and a href; other tags (span, html, ...) only keep their text.
 */
class HtmlToSpannedConverter extends DefaultHandler {
	/**
	 * Tag for the warning logged when the markup cannot be parsed.
	 */
	private static final String TAG = "HtmlToSpannedConverter";

	private final String mSource;
	private final XMLReader mReader;
	private final SpannableStringBuilder mText = new SpannableStringBuilder();
	/** One entry per open element: where its text starts and the spans to put over it. */
	private final Deque<Open> mOpen = new ArrayDeque<Open>();

	private static class Open {
		final int start;
		final List<Object> spans = new ArrayList<Object>();

		Open(int start) {
			this.start = start;
		}
	}

	HtmlToSpannedConverter(String source, XMLReader reader) {
		mSource = source;
		mReader = reader;
	}

	/** The styled text; if the markup cannot be parsed, the source as plain text. */
	public Spanned convert() {
		// mText is never cleared, so each converter gives one conversion; a second convert() would
		// append to the first result.
		mReader.setContentHandler(this);
		try {
			// A wrapping root lets the source hold several top-level elements or bare text.
			mReader.parse(new InputSource(new StringReader("<html>" + mSource + "</html>")));
		} catch (IOException | SAXException e) {
			// On a parse error nothing of mText is used: the tags stay in the returned text as
			// plain characters.
			Log.w(TAG, "Cannot parse '" + mSource + "': " + e.getMessage());
			return new SpannableStringBuilder(mSource);
		}
		// Trailing line breaks come from closing blocks and br at the end. For example, "<p>a</p>"
		// gives "a" rather than "a\n".
		int end = mText.length();
		while (end > 0 && mText.charAt(end - 1) == '\n')
			end--;
		mText.delete(end, mText.length());
		return mText;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		// Names are lower-cased, so <B> and <b> both give bold.
		String tag = name(localName, qName);
		if (tag.equals("br")) {
			mText.append('\n');
		} else if (isBlock(tag)) {
			// The break goes in before the Open is made, so the element's spans start after it.
			newLine();
		}
		// Every element, even br and unknown tags, gets an Open, so each endElement's pop matches
		// its own start.
		Open open = new Open(mText.length());
		if (tag.equals("b") || tag.equals("strong")) {
			open.spans.add(new StyleSpan(Typeface.BOLD));
		} else if (tag.equals("i") || tag.equals("em") || tag.equals("cite") || tag.equals("dfn")) {
			open.spans.add(new StyleSpan(Typeface.ITALIC));
		} else if (tag.equals("u")) {
			open.spans.add(new UnderlineSpan());
		} else if (tag.equals("s") || tag.equals("strike") || tag.equals("del")) {
			open.spans.add(new StrikethroughSpan());
		} else if (tag.equals("big")) {
			open.spans.add(new RelativeSizeSpan(1.25f));
		} else if (tag.equals("small")) {
			open.spans.add(new RelativeSizeSpan(0.8f));
		} else if (tag.equals("sup")) {
			open.spans.add(new SuperscriptSpan());
		} else if (tag.equals("sub")) {
			open.spans.add(new SubscriptSpan());
		} else if (tag.equals("tt")) {
			open.spans.add(new TypefaceSpan("monospace"));
		} else if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6') {
			open.spans.add(new StyleSpan(Typeface.BOLD));
			// The size steps down by 0.2 per level: h1 gives 2.0, h3 gives 1.6 and h6 gives 1.0.
			open.spans.add(new RelativeSizeSpan(2.0f - 0.2f * (tag.charAt(1) - '1')));
		} else if (tag.equals("a")) {
			String href = attr(attrs, "href");
			// An a without href only keeps its text.
			if (href != null)
				open.spans.add(new URLSpan(href));
		} else if (tag.equals("font")) {
			fontSpans(attrs, open.spans);
		}
		mOpen.push(open);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		Open open = mOpen.pop();
		int end = mText.length();
		// An element that added no text gets no spans, so empty tags leave no zero-length spans
		// behind.
		if (end > open.start) {
			for (Object span : open.spans)
				mText.setSpan(span, open.start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// A closing block ends its line, so text after </p> starts on a new one.
		if (isBlock(name(localName, qName)))
			newLine();
	}

	/** Text is laid out as HTML does: any run of white space becomes one space. */
	@Override
	public void characters(char[] ch, int start, int length) {
		for (int i = start; i < start + length; i++) {
			char c = ch[i];
			if (Character.isWhitespace(c)) {
				int len = mText.length();
				// Leading white space is dropped. So is white space after a line break, since '\n'
				// counts as white space.
				if (len == 0 || Character.isWhitespace(mText.charAt(len - 1)))
					continue;
				c = ' ';
			}
			mText.append(c);
		}
	}

	private static void fontSpans(Attributes attrs, List<Object> spans) {
		String color = attr(attrs, "color");
		if (color != null) {
			try {
				// Color.parseColor throws IllegalArgumentException for a name or form it does not
				// know.
				spans.add(new ForegroundColorSpan(Color.parseColor(color.trim())));
			} catch (IllegalArgumentException e) {
				// unknown color: text keeps its color
			}
		}
		String size = attr(attrs, "size");
		if (size != null) {
			// CSS pixels are density independent, so "20px" is taken as 20dp.
			String num = size.trim().toLowerCase(Locale.ROOT).replace("px", "").trim();
			try {
				spans.add(new AbsoluteSizeSpan(Integer.parseInt(num), true));
			} catch (NumberFormatException e) {
				// other size forms are not handled
			}
		}
		String face = attr(attrs, "face");
		if (face != null)
			spans.add(new TypefaceSpan(face));
	}

	/** Starts a new line unless the text is empty or already ends with one. */
	private void newLine() {
		int len = mText.length();
		if (len > 0 && mText.charAt(len - 1) != '\n')
			mText.append('\n');
	}

	private static boolean isBlock(String tag) {
		return tag.equals("p") || tag.equals("div")
				|| (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6');
	}

	private static String name(String localName, String qName) {
		// A parser that is not namespace-aware leaves localName empty, so the qualified name is
		// used.
		String n = (localName == null || localName.isEmpty()) ? qName : localName;
		return n.toLowerCase(Locale.ROOT);
	}

	private static String attr(Attributes attrs, String name) {
		// Attribute names match case-insensitively; the first match wins.
		for (int i = 0; i < attrs.getLength(); i++) {
			String n = attrs.getLocalName(i);
			if (n == null || n.isEmpty())
				n = attrs.getQName(i);
			if (name.equalsIgnoreCase(n))
				return attrs.getValue(i);
		}
		return null;
	}
}
