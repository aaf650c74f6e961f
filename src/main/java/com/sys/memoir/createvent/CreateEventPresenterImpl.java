package com.sys.memoir.createvent;

/**
 * Description：创建记忆的中心处理
 */
public class CreateEventPresenterImpl implements CreateEventContract.CreateEventView {

    private final CreateEventContract.CreateEventPresenter view;

    /**
     * Registers itself with the view at construction, so the view holds its presenter as soon as
     * this object exists.
     */
    public CreateEventPresenterImpl(CreateEventContract.CreateEventPresenter view) {
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public void start() {

    }
}
