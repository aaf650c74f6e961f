package com.sys.memoir.createvent;

import com.sys.memoir.BasePresenter;
import com.sys.memoir.BaseView;

/**
 * Description 创建记忆的契约中心
 */
public interface CreateEventContract {

    /**
     * CreateEventView extends BaseView and is handed its CreateEventPresenter, which extends
     * BasePresenter; implementations follow this pairing.
     */
    interface CreateEventView extends BaseView<CreateEventPresenter> {
    }

    interface CreateEventPresenter extends BasePresenter {
    }
}
