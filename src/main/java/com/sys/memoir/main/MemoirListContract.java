/*
 * Declares the two sides of the memoir list screen. The presenter loads memoirs, asks for and
 * performs deletion, and checks for an app update. The view shows the list, an empty state, a
 * delete dialog, a removed row, or update info.
 */
package com.sys.memoir.main;

import com.sys.memoir.BasePresenter;
import com.sys.memoir.BaseView;
import com.sys.memoir.data.bean.AppUpdate;
import com.sys.memoir.data.bean.MemoirsList;

import java.util.List;

public interface MemoirListContract
{

    public interface View extends BaseView<Presenter>
    {
        void showEmptyState();

        void removeMemoir(int position);

        void showDeleteDialog(int position, String personId);

        void showUpdate(AppUpdate appUpdate );

        void showMemoirs(List<MemoirsList> mMemoirsData);
    }

    interface Presenter extends BasePresenter
    {
        /**
         * Takes the same row position and personId pair that showDeleteDialog and deleteMemoir
         * carry.
         */
        void requestDelete(int position, String personId);

        void loadMemoirs(String authorization, int index, int num, int sortType);

        void deleteMemoir(String authorization, int position, String personId);

        void checkUpdate();
    }
}
