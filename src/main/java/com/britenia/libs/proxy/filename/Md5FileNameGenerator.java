package com.britenia.libs.proxy.filename;

import com.britenia.libs.proxy.utils.Utils;

/**
 * Names a cache file by the MD5 of its whole URL.
 */
public class Md5FileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String url) {
        return Utils.computeMD5(url);
    }
}
