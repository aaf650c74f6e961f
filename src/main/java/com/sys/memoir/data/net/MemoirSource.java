/*
 * Declares the asynchronous memoir operations: checking for an app update, loading a page of
 * memoirs and deleting one memoir, each reporting through its own callback with a success method
 * and onError.
 */
package com.sys.memoir.data.net;

import com.sys.memoir.data.bean.AppUpdate;
import com.sys.memoir.data.bean.DeleteMemoir;
import com.sys.memoir.data.bean.MemoirsList;

import java.util.List;

public interface MemoirSource {

    interface AppUpdateCallback {
        void onUpdateLoaded(AppUpdate update);

        void onError(Throwable error);
    }

    interface MemoirListCallback {
        void onMemoirsLoaded(List<MemoirsList> memoirs);

        void onError(Throwable error);
    }

    interface MemoirDeleteCallback {
        void onMemoirDeleted(DeleteMemoir memoir);

        void onError(Throwable error);
    }

    void checkUpdate(AppUpdateCallback callback);
    /**
     * RemoteMemoirSource prepends the Bearer scheme, so callers pass the bare token.
     */
    void getMemoirList(String token, int size, int page, int status,
                       MemoirListCallback callback);
    void deleteMemoir(String token, String id, MemoirDeleteCallback callback);

}
