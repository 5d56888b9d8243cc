/*
 * Callback that receives the path of a successfully downloaded file.
 */
package com.briroza.braun.util;

public interface IDownloadlister {
    void success(String filePath);
}
