package com.britenia.libs.proxy.cache;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A GET request, with the offset its Range header asks for.
 */
public class GetRequest extends Request {

    private static final Pattern RANGE_PATTERN = Pattern.compile("(?i)^range:\\s*bytes=(\\d+)-", Pattern.MULTILINE);

    /**
     * The first byte asked for; 0 without a Range header.
     */
    public final long rangeOffset;
    /**
     * True when the request has a Range header, so the answer is 206.
     */
    public final boolean partial;

    public GetRequest(String requestStr) {
        Matcher matcher = RANGE_PATTERN.matcher(requestStr);
        partial = matcher.find();
        rangeOffset = partial ? Long.parseLong(matcher.group(1)) : 0;
    }
}
