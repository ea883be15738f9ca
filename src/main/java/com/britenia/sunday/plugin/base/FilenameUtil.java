package com.britenia.sunday.plugin.base;

public class FilenameUtil {

    /**
     * Index where a URL's parameters start: the first '?', or the first '&' when parameters were
     * appended without one (as in "a.mp4&qeid=..."); -1 when there are none.
     */
    public static int indexOfQuery(String url) {
        int question = url.indexOf('?');
        int ampersand = url.indexOf('&');
        if (question < 0 || (ampersand >= 0 && ampersand < question)) {
            return ampersand;
        }
        return question;
    }
}
