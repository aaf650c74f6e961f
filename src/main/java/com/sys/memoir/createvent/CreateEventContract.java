package com.sys.memoir.createvent;

import com.sys.memoir.BasePresenter;
import com.sys.memoir.BaseView;

/**
 * Description 创建记忆的契约中心
 */
public interface CreateEventContract {

    /**
     * CreateEventView extends BasePresenter and CreateEventPresenter extends BaseView;
     * implementations follow this pairing.
     */
    interface CreateEventView extends BasePresenter {
    }

    interface CreateEventPresenter extends BaseView<CreateEventView> {
    }
}
