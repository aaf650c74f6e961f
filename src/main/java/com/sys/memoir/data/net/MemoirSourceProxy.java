/*
 * Stands between callers and one MemoirSource: each of the three calls is handed to the wrapped
 * source with the same arguments, and a new callback relays its success or error to the caller's
 * callback. The single instance is created lazily by getInstance, after which every caller shares
 * it and the source it was built with.
 */
package com.sys.memoir.data.net;

import com.sys.memoir.data.bean.AppUpdate;
import com.sys.memoir.data.bean.DeleteMemoir;
import com.sys.memoir.data.bean.MemoirsList;

import java.util.List;

public class MemoirSourceProxy implements MemoirSource {


    private static MemoirSourceProxy instance = null;

    private final MemoirSource source;

    private MemoirSourceProxy(MemoirSource source) {
        this.source = source;
    }

    /**
     * The source given on the first call fixes the wrapped source for the life of the process; the
     * argument of any later call is ignored.
     */
    public static MemoirSourceProxy getInstance(MemoirSource source) {
        if (instance == null) {
            instance = new MemoirSourceProxy(source);
        }
        return instance;
    }

    @Override
    public void checkUpdate(AppUpdateCallback callback) {
        source.checkUpdate(new AppUpdateCallback() {
            @Override
            public void onUpdateLoaded(AppUpdate update) {
                callback.onUpdateLoaded(update);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getMemoirList(String token, int size, int page, int status,
                              MemoirListCallback callback) {
        // All four request values go through unchanged; the proxy neither checks them nor pages
        // anything itself.
        source.getMemoirList(token, size, page, status, new MemoirListCallback() {
            @Override
            public void onMemoirsLoaded(List<MemoirsList> memoirs) {
                callback.onMemoirsLoaded(memoirs);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void deleteMemoir(String token, String id, MemoirDeleteCallback callback) {
        source.deleteMemoir(token, id, new MemoirDeleteCallback() {
            @Override
            public void onMemoirDeleted(DeleteMemoir memoir) {
                callback.onMemoirDeleted(memoir);
            }

            @Override
            public void onError(Throwable error) {
                callback.onError(error);
            }
        });
    }
}
