/*
 * Connects the memoir list view to MemoirSourceProxy. Each view request becomes a source call
 * whose callback is routed back to the view, and every error goes to onLoadError. Constructing the
 * presenter is what hands the view its presenter.
 */
package com.sys.memoir.main;

import com.sys.memoir.data.bean.AppUpdate;
import com.sys.memoir.data.bean.DeleteMemoir;
import com.sys.memoir.data.bean.MemoirsList;
import com.sys.memoir.data.net.MemoirSource;
import com.sys.memoir.data.net.MemoirSourceProxy;

import java.util.List;

public class MemoirsPresenter implements MemoirListContract.Presenter {
    private final MemoirSourceProxy memoirSource;
    private final MemoirListContract.View view;

    public MemoirsPresenter(MemoirSourceProxy memoirSource, MemoirListContract.View view) {
        this.memoirSource = memoirSource;
        this.view = view;

        this.view.setPresenter(this);
    }

    /**
     * Asks the source for a page and sends the result to showMemoirs. The view's showEmptyState
     * runs before the request, and runs again after loadMemoirs starts it.
     */
    private void fetchPage(String authorization, int index, int num, int sortType){
        view.showEmptyState();
        memoirSource.getMemoirList(authorization, index, num, sortType, new MemoirSource.MemoirListCallback() {
            @Override
            public void onMemoirsLoaded(List<MemoirsList> memoirsList) {
                view.showMemoirs(memoirsList);
            }

            @Override
            public void onError(Throwable tr) {
                view.onLoadError(tr);
            }
        });
    }

    @Override
    public void start() {

    }

    @Override
    public void requestDelete(int position, String personId) {
        view.showDeleteDialog(position, personId);
    }

    @Override
    public void loadMemoirs(String authorization, int index, int num, int sortType) {
        fetchPage(authorization, index, num, sortType);
        view.showEmptyState();
    }

    /**
     * position is captured so the view removes the right row, and only after the server reports
     * success. An unsuccessful response changes nothing on screen.
     */
    @Override
    public void deleteMemoir(String authorization, final int position, String personId) {
        memoirSource.deleteMemoir(authorization, personId, new MemoirSource.MemoirDeleteCallback() {
            @Override
            public void onMemoirDeleted(DeleteMemoir httpResult) {
                if (httpResult.success)
                    view.removeMemoir(position);
            }

            @Override
            public void onError(Throwable tr) {
                view.onLoadError(tr);
            }
        });
    }

    /**
     * The update response is passed to showUpdate, which decides whether to offer it.
     */
    @Override
    public void checkUpdate() {
        memoirSource.checkUpdate(new MemoirSource.AppUpdateCallback() {
            @Override
            public void onUpdateLoaded(AppUpdate update) {
                view.showUpdate(update);
            }

            @Override
            public void onError(Throwable tr) {
                view.onLoadError(tr);
            }
        });
    }
}
