package com.briroza.braun.util.progress;

import android.os.Handler;

/**
 * 下载进度监听
 *
 * @ClassName: DownLoadProcessListener
 * @Description: 下载进度监听
 */
public abstract interface DownLoadProcessListener {
    /**
     * 下载进度监听
     */
    void downLoadProcess(Handler mMainHandler, int currentBytes, int totalBytes);
}
