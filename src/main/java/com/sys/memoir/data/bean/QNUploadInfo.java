package com.sys.memoir.data.bean;

import java.io.File;

/**
 * Groups a key, a token and a file; the only constructor requires all three and stores them as
 * given.
 */
public class QNUploadInfo {

    public String key;
    public String token;
    public File file;

    public QNUploadInfo(String key, String token, File file) {
        this.key = key;
        this.token = token;
        this.file = file;
    }
}
