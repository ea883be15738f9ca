/*
 * Request subtype for OPTIONS requests; its constructor keeps nothing from the raw text.
 */
package com.britenia.libs.proxy.cache;

public class OptionsRequest extends Request {

    public OptionsRequest(String requestStr) {
    }

}
