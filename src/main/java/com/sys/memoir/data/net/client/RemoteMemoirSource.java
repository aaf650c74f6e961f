/*
 * Implements MemoirSource on top of the shared service from RxHelper.getDefault. Each method
 * builds a request, subscribes, and hands the single result or any error to the caller's callback.
 * checkUpdate and deleteMemoir run on the IO scheduler and report on the Android main thread;
 * getMemoirList instead passes its response through RxHelper.handResult before subscribing.
 * JSON_MEDIA_TYPE supplies the content type for the one call that sends a raw body.
 */
package com.sys.memoir.data.net.client;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.sys.memoir.data.net.MemoirSource;
import com.sys.memoir.data.bean.AppUpdate;
import com.sys.memoir.data.bean.DeleteMemoir;
import com.sys.memoir.data.bean.MemoirsList;
import com.sys.memoir.http.DeleteMemoirPara;
import com.sys.memoir.http.MemoirListPara;
import com.sys.memoir.http.RxHelper;

import java.util.List;

import org.json.JSONObject;

public class RemoteMemoirSource implements MemoirSource {


    private static RemoteMemoirSource instance;

    private RemoteMemoirSource() {

    }

    /**
     * Creates the single instance on first use; it holds no per-caller state.
     */
    public static RemoteMemoirSource getInstance() {
        if (instance == null) {
            instance = new RemoteMemoirSource();
        }
        return instance;
    }


    @Override
    public void checkUpdate(AppUpdateCallback callback) {
        // An empty JSONObject serialises to {}, so the update check posts an empty JSON object as
        // its body.
        JSONObject jsonObject = new JSONObject();
        // JSON_MEDIA_TYPE is a static field, so it is set when the class is initialised, before
        // any instance method such as this can run, even though it is declared further down.
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
        RxHelper.getDefault().getNewVersion(requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<AppUpdate>() {
                            @Override
                            public void accept(AppUpdate appUpdate) throws Exception {
                                callback.onUpdateLoaded(appUpdate);
                            }
                        },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                callback.onError(throwable);
                            }
                        }
                );
    }

    @Override
    public void getMemoirList(String token, int size, int page, int status,
                              MemoirListCallback callback) {
        // MemoirListPara is built from size and status, and the bare token gets the Bearer prefix.
        // No subscribeOn or observeOn is applied in this method, so the threads that do the work
        // and run the callbacks depend on what handResult does.
        RxHelper.getDefault().findMemoirList("Bearer " + token,
                new MemoirListPara(size, status))
                .compose(RxHelper.<List<MemoirsList>>handResult())
                .subscribe(
                        new Consumer<List<MemoirsList>>() {
                            @Override
                            public void accept(List<MemoirsList> memoirsLists) throws Exception {
                                callback.onMemoirsLoaded(memoirsLists);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                callback.onError(throwable);
                            }
                        }
                );
    }

    @Override
    public void deleteMemoir(String token, String id, MemoirDeleteCallback callback) {
        // As with the list request, the bare token is prefixed with Bearer, and the id goes into
        // DeleteMemoirPara.
        RxHelper.getDefault().deleteMemoir("Bearer "+ token, new DeleteMemoirPara(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Consumer<DeleteMemoir>() {
                            @Override
                            public void accept(DeleteMemoir deleteMemoir) throws Exception {
                                callback.onMemoirDeleted(deleteMemoir);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                callback.onError(throwable);
                            }
                        }
                );
    }

    public static final MediaType JSON_MEDIA_TYPE = MediaType
            .parse("application/json; charset=utf-8");

}
