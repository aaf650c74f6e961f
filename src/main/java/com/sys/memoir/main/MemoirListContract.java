package com.sys.memoir.main;

import com.sys.memoir.BasePresenter;
import com.sys.memoir.BaseView;
import com.sys.memoir.data.bean.AppUpdate;
import com.sys.memoir.data.bean.MemoirsList;

import java.util.List;

public interface MemoirListContract
{

    public interface View2 extends BaseView<Presenter>
    {
        void showEmptyState();

        void showMemoirCount(int count);

        /**
         * Takes the code and the text separately, the same pair Presenter.showError receives.
         */
        void showErrorMessage(int errorCode, String errMsg);

        void showUpdate(AppUpdate appUpdate );

        void showMemoirs(List<MemoirsList> mMemoirsData);
    }

    interface Presenter extends BasePresenter
    {
        void showError(int errorCode, String errMsg);

        void loadEventList(String personId, int isPlat, int pageNo, int pageSize);

        /**
         * The arguments match the fields of LoginPara's WeChat constructor plus username.
         */
        void login(String username, int clientType, String codeFromWeixin);

        void clearSession();
    }
}
