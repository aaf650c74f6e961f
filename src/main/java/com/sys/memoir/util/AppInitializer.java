/*
 * Eager singleton whose init registers a loader on the application's Glide instance that turns a
 * FileModel into a stream request for its url. The loader wraps the GlideUrl-to-InputStream loader
 * Glide already has, so FileModel loads go through Glide's own network loading. init has to run
 * before the first FileModel load, and again whenever Glide's singleton is rebuilt.
 */
package com.sys.memoir.util;

import android.app.Application;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import java.io.InputStream;

/**
 * 应用启动时的初始化，由 MyApplication.onCreate 调用
 */
public class AppInitializer {

    private static final AppInitializer INSTANCE = new AppInitializer();

    public static AppInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        // 让 Glide.with(ctx).load(new FileModel(url)) 按 url 从网络加载
        Glide.get(application).register(FileModel.class, InputStream.class,
                new ModelLoaderFactory<FileModel, InputStream>() {
                    @Override
                    public ModelLoader<FileModel, InputStream> build(Context context, GenericLoaderFactory factories) {
                        return new BaseGlideUrlLoader<FileModel>(factories.buildModelLoader(GlideUrl.class, InputStream.class)) {
                            @Override
                            protected String getUrl(FileModel model, int width, int height) {
                                // width and height are ignored, so every requested size asks for
                                // the same url.
                                return model.url;
                            }
                        };
                    }

                    @Override
                    public void teardown() {
                        // build 没有持有需要释放的资源
                    }
                });
    }
}
