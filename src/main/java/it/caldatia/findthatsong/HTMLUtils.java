/*
 * Text helpers for scraped pages and request URLs. unescapeHTML replaces entities found in a fixed
 * map, removeTags cuts out the listed tag openings and a few entities using a rule table and then
 * lowercases and trims, and URLFix percent-encodes a fixed set of characters. Both tables are
 * filled once in static initializers and only read afterwards.
 */
package it.caldatia.findthatsong;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public class HTMLUtils {

	/**
	 * Entities not in this map are left unchanged. The second put for "&euro;" replaces the first.
	 */
	private static HashMap<String, String> htmlEntities;
	static {
		htmlEntities = new HashMap<String, String>();
		htmlEntities.put("&lt;", "<");
		htmlEntities.put("&gt;", ">");
		htmlEntities.put("&amp;", "&");
		htmlEntities.put("&quot;", "\"");
		// All the accented-letter entities map to one and the same character, so the letter itself
		// is not kept.
		htmlEntities.put("&agrave;", "\ufffd");
		htmlEntities.put("&Agrave;", "\ufffd");
		htmlEntities.put("&acirc;", "\ufffd");
		htmlEntities.put("&auml;", "\ufffd");
		htmlEntities.put("&Auml;", "\ufffd");
		htmlEntities.put("&Acirc;", "\ufffd");
		htmlEntities.put("&aring;", "\ufffd");
		htmlEntities.put("&Aring;", "\ufffd");
		htmlEntities.put("&aelig;", "\ufffd");
		htmlEntities.put("&AElig;", "\ufffd");
		htmlEntities.put("&ccedil;", "\ufffd");
		htmlEntities.put("&Ccedil;", "\ufffd");
		htmlEntities.put("&eacute;", "\ufffd");
		htmlEntities.put("&Eacute;", "\ufffd");
		htmlEntities.put("&egrave;", "\ufffd");
		htmlEntities.put("&Egrave;", "\ufffd");
		htmlEntities.put("&ecirc;", "\ufffd");
		htmlEntities.put("&Ecirc;", "\ufffd");
		htmlEntities.put("&euml;", "\ufffd");
		htmlEntities.put("&Euml;", "\ufffd");
		htmlEntities.put("&iuml;", "\ufffd");
		htmlEntities.put("&Iuml;", "\ufffd");
		htmlEntities.put("&ocirc;", "\ufffd");
		htmlEntities.put("&Ocirc;", "\ufffd");
		htmlEntities.put("&ouml;", "\ufffd");
		htmlEntities.put("&Ouml;", "\ufffd");
		htmlEntities.put("&oslash;", "\ufffd");
		htmlEntities.put("&Oslash;", "\ufffd");
		htmlEntities.put("&szlig;", "\ufffd");
		htmlEntities.put("&ugrave;", "\ufffd");
		htmlEntities.put("&Ugrave;", "\ufffd");
		htmlEntities.put("&ucirc;", "\ufffd");
		htmlEntities.put("&Ucirc;", "\ufffd");
		htmlEntities.put("&uuml;", "\ufffd");
		htmlEntities.put("&Uuml;", "\ufffd");
		htmlEntities.put("&nbsp;", " ");
		htmlEntities.put("&copy;", "\u00a9");
		htmlEntities.put("&reg;", "\u00ae");
		htmlEntities.put("&euro;", "\u20a0");
		htmlEntities.put("&apos;", "'");
		htmlEntities.put("&#39;", "'");
		htmlEntities.put("&#38;", "&");
		htmlEntities.put("&euro;", "\ufffd");
	}

	/**
	 * Each '&' is paired with the first ';' after it. An '&' with no ';' later ends the scan, so
	 * "a &amp b" stays as is; the candidate also spans spaces, so in "&x &lt;" the whole "&x &lt;"
	 * is looked up, not found, and "&lt;" stays.
	 */
	public final static String unescapeHTML(String source) {
		int i = 0, j;
		do {
			i = source.indexOf("&", i);
			if (i > -1) {
				j = source.indexOf(";", i);
				if (j > i) {
					String entityToLookFor = source.substring(i, j + 1);
					String value = htmlEntities.get(entityToLookFor);
					if (value != null) {
						source = new StringBuilder().append(source.substring(0, i))
						.append(value).append(
								source.substring(j + 1, source.length()))
								.toString();
						// Skipping past the inserted text keeps it from being decoded again:
						// "&amp;lt;" becomes "&lt;", not "<".
						i += value.length();
					} else {
						// unknown entity: continue searching after it
						i = j;
					}
				} else
					return source;
			}
		} while (i > -1);
		return source;
	}



    /**
     * Insertion order is the pass order, and keys match as plain prefixes: "<br" runs before "<b",
     * yet "<b" also matches any later tag starting that way, such as "<body", and "<a" matches
     * "<abbr".
     */
    private static LinkedHashMap<String, TagRule> htmlTagStart;
    static
    {
        TagRule stdRule=new TagRule(">", "");
        htmlTagStart=new LinkedHashMap<String,TagRule>();
		htmlTagStart.put("<table", stdRule);
		htmlTagStart.put("</table", stdRule);
		htmlTagStart.put("<tr", stdRule);
		htmlTagStart.put("</tr", stdRule);
		htmlTagStart.put("<td", stdRule);
		htmlTagStart.put("</td", stdRule);
		htmlTagStart.put("<span", stdRule);
		htmlTagStart.put("</span", stdRule);
		htmlTagStart.put("<pre", stdRule);
		htmlTagStart.put("</pre", stdRule);
		htmlTagStart.put("<sup", stdRule);
		htmlTagStart.put("</sup", stdRule);
		htmlTagStart.put("<font", stdRule);
		htmlTagStart.put("</font", stdRule);
		htmlTagStart.put("<a", stdRule);
		htmlTagStart.put("</a", stdRule);
		htmlTagStart.put("<div", stdRule);
		htmlTagStart.put("</div", stdRule);
		htmlTagStart.put("<img", stdRule);
		htmlTagStart.put("<br", stdRule);
		htmlTagStart.put("<b", stdRule);
		htmlTagStart.put("</b", stdRule);
		htmlTagStart.put("<nobr", stdRule);
		htmlTagStart.put("</nobr", stdRule);
		htmlTagStart.put("&nbsp", new TagRule(";", " "));
		htmlTagStart.put("&raquo", new TagRule(";", " "));
		// The numeric apostrophe entity leaves an apostrophe followed by a space.
		htmlTagStart.put("&#39", new TagRule(";", "' "));
	}

	public static String removeTags(String body) {
		// Each key's pass searches the whole body from its start.
		int p=0, p2=0;
		for (String start:htmlTagStart.keySet())
		{
			TagRule rule = htmlTagStart.get(start);
			p=0;
			do
			{
				p=body.indexOf(start,p);
				if (p>-1)
				{
					// Text from the key up to the next end string is replaced. Example: "<td
					// class=x>Hi</td>" becomes "Hi", and "a&nbsp;b" becomes "a b". With no end
					// string the pass stops and the tag stays.
					p2=body.indexOf(rule.end,p+1);
					if (p2>-1) {
						body =body.substring(0, p)+rule.replacement+body.substring(p2+rule.end.length(), body.length());
					}
				}
			} while (p>-1 && p2>-1);

		}
		// Lowercasing follows the default locale; two spaces, a dot and a space collapse to one
		// space, so "Hi  . There" ends as "hi there".
		return body.toLowerCase(Locale.getDefault()).replaceAll("  \\. ", " ").trim();
	}
	
	/**
	 * Tells removeTags where a match ends, with end searched after the key, and what text takes
	 * its place.
	 */
	private static class TagRule {
		public TagRule(String end, String replacement) {
			this.end=end;
			this.replacement=replacement;
		}
		String end;
		String replacement;
	}

	
	
	/**
	 * The percent sign is encoded first so the escapes added later aren't encoded again: "a&b"
	 * gives "a%26b", not "a%2526b". The dollar is escaped in the pattern because replaceAll treats
	 * it as an anchor. Spaces are left for callers to replace.
	 */
	public static String URLFix(String st)
	{
		return st.replaceAll("%", "%25")
		.replaceAll("&", "%26")
		.replaceAll("'", "%27")
		.replaceAll(",", "%2C")
		.replaceAll("/", "%2F")
		.replaceAll("\\$", "%24")
		.replaceAll("=", "%3D");
	}
}
