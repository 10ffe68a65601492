/*
 * Null-tolerant text helpers: empty checks, joining non-empty parts, initials and full names,
 * UTF-8 URL encoding, and turning HTML character references back into characters. Several public
 * methods only forward to another one.
 */
package com.melvovio.app.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Null-safe text helpers.
 */
public class StringUtils {

    /**
     * Matches decimal references such as "&#65;", where group 1 is empty, and hex references such
     * as "&#x41;", where group 1 is "x". The digits are in group 2.
     */
    private static final Pattern NUMERIC_ENTITY = Pattern.compile("&#(x?)([0-9a-fA-F]+);");

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String getInitials(String first, String last) {
        // Example: "anna" and "bo" give "AB". A null or empty name adds nothing.
        return DisplayUtils.getInitial(first) + DisplayUtils.getInitial(last);
    }

    public static String initials(String first, String last) {
        return getInitials(first, last);
    }

    /**
     * The non-empty parts joined by sep.
     */
    public static String join(String sep, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!isEmpty(part)) {
                // The separator goes only between parts that are appended. Example: join(" ",
                // "Ann", null, "Lee") gives "Ann Lee".
                sb.append(sb.length() > 0 ? sep : "").append(part.trim());
            }
        }
        return sb.toString();
    }

    public static String getFullName(String first, String last) {
        return join(" ", first, last);
    }

    public static String fullName(String first, String last) {
        return getFullName(first, last);
    }

    /**
     * URL-encodes text (UTF-8) for sending to the platform.
     */
    public static String encode(String s) {
        try {
            // URLEncoder encodes form-style, so a space becomes "+".
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Turns HTML character references back into the characters.
     */
    public static String unescapeHtml(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = NUMERIC_ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // The radix is 16 when the x is present and 10 otherwise. "&#65;" and "&#x41;" both
            // give 65, which becomes "A".
            int code = Integer.parseInt(m.group(2), m.group(1).isEmpty() ? 10 : 16);
            // Character.toChars yields a surrogate pair for code points above U+FFFF.
            // quoteReplacement stops a "$" or "\" in the result from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(code))));
        }
        m.appendTail(sb);
        // "&amp;" is replaced last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
        return sb.toString().replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    public static String decodeHtml(String s) {
        return unescapeHtml(s);
    }
}
