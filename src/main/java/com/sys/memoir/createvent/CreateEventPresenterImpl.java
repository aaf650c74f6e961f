/*
 * Presenter that keeps its view and, in the constructor, hands itself to that view through
 * setPresenter; start does nothing.
 */
package com.sys.memoir.createvent;

/**
 * Description：创建记忆的中心处理
 */
public class CreateEventPresenterImpl implements CreateEventContract.CreateEventPresenter {

    private final CreateEventContract.CreateEventView view;

    public CreateEventPresenterImpl(CreateEventContract.CreateEventView view) {
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void start() {

    }
}
