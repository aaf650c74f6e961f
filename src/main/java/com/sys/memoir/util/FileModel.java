/*
 * Immutable model whose url the registered loader returns for every requested size.
 */
package com.sys.memoir.util;

/**
 * 服务器上的文件（图片、视频截图）的地址，作为 Glide 的 model 使用；
 * 对应的 ModelLoader 在 AppInitializer 中注册，交给 Glide 自带的网络加载
 */
public class FileModel {

    public final String url;

    public FileModel(String url) {
        this.url = url;
    }
}
