/*
 * Shows the memoir cards and keeps them in step with the server. A MemoirListContract presenter,
 * which must be set through setPresenter before onCreateView runs, loads pages and calls back
 * showMemoirs or onLoadError; the list passed to the adapter is the same object those callbacks
 * change. Swipe refresh and most EventBus events handled here reload the first page. Deletion runs
 * from a long press to the presenter, then to a confirmation dialog, back to the presenter and
 * finally to removeMemoir. The update path downloads an APK through DownloadManager, remembers its
 * id in SharedPreferences and opens the installer.
 */
package com.sys.memoir.main;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.bumptech.glide.Glide;
import com.sys.memoir.R;
import com.sys.memoir.activity.CreateMemoirsActivity;
import com.sys.memoir.customview.ListSpacingItemDecoration;
import com.sys.memoir.util.CommonUtils;
import com.sys.memoir.util.PermissionCallback;
import com.sys.memoir.data.bean.AppUpdate;
import com.sys.memoir.data.bean.DeleteMemoir;
import com.sys.memoir.data.bean.HttpResult;
import com.sys.memoir.data.bean.MemoirsList;
import com.sys.memoir.data.bean.PersonInfo;
import com.sys.memoir.eventlists.EventListsActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MemoirsFragment extends Fragment implements OnRefreshListener,
        MemoirListContract.View, MemoirsAdapter.MemoirsListener{
    private MemoirListContract.Presenter presenter;
    private Context context;
    private SwipeToLoadLayout refreshLayout;
    private RecyclerView recyclerView;
    private MemoirsAdapter adapter;
    /**
     * Shared with the adapter by reference: change it first, then notify the adapter.
     */
    private List<MemoirsList> memoirs = new ArrayList<>();
    /**
     * Id of the last enqueued or stored APK download, read by the completion receiver.
     */
    private long downloadId;
    private DownloadCompleteReceiver downloadReceiver;
    /**
     * Passed as the num argument of loadMemoirs. Every assignment in this class sets it to 0,
     * which makes showMemoirs replace the list rather than append to it.
     */
    private int page;

    private final int firstPage = 1;
    private String authorization;
    private int sortType = 0;
    /**
     * Limits the no-data toast to the first empty appended page for this fragment instance.
     */
    private boolean canShowNoDataToast = true;

    public MemoirsFragment() {}

    private int dpToPx(float dp, Context context){
        return Math.round(CommonUtils.dpToPx(dp, context));
    }

    /**
     * The token is stored under the AUTHORIZATION argument and read back in onCreateView.
     */
    public static MemoirsFragment newInstance(String authorization){
        Bundle bundle = new Bundle();
        bundle.putString("AUTHORIZATION", authorization);
        MemoirsFragment memoirsFragment = new MemoirsFragment();
        memoirsFragment.setArguments(bundle);
        return memoirsFragment;
    }

    /**
     * Confirming asks MainActivity for external storage write permission and downloads or installs
     * only when it is granted. A denial and the negative button both do nothing. The context must
     * be a MainActivity for the cast to work.
     */
    private void showUpdateDialog(final String url){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getResources().getString(R.string.update_title));
        builder.setMessage(getResources().getString(R.string.update_description));
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((MainActivity)context).requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        installOrDownloadApk(url);
                    }

                    @Override
                    public void onDenied(List<String> permissions) {

                    }
                });
            }
        });
        builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //取消更新
            }
        });
        builder.create().show();
    }

    /**
     * Reuses an earlier download when it can. When no id is stored, the read gives -1 and a new
     * download starts; otherwise the stored download is queried and handled by its status.
     */
    private void installOrDownloadApk(String url){
        SharedPreferences preferences = context.getSharedPreferences("sysMemoirs", Context.MODE_PRIVATE);
        downloadId = preferences.getLong("downloadApkId", -1L);
        if (downloadId != -1L) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = dm.query(query);
            Uri uri = dm.getUriForDownloadedFile(downloadId);
            // A missing cursor or downloaded-file URI means the stored download is gone or did not
            // finish successfully, so a fresh one is started. The cursor is closed first if it
            // exists.
            if (cursor == null || uri == null) {
                if (cursor != null) {
                    cursor.close();
                }
                startDownload(preferences, getString(R.string.app_name), url);
            } else {
                while (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);

                    switch (status) {
                        // A download still in progress is left alone; the completion broadcast
                        // handles installing it.
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            if (uri != null) {
                                // The download URI is a content URI; the archive is read from the
                                // local file the download went to.
                                PackageInfo info = getArchivePackageInfo(Uri.parse(cursor.getString(
                                        cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
                                // Installs only an archive of this app with a higher versionCode
                                // than the installed one. Otherwise the stale download is removed
                                // and a new one is started.
                                if (isNewerVersion(info)) {
                                    cursor.close();
                                    installApk(uri);
                                    return;
                                }else{
                                    dm.remove(downloadId);
                                }
                            }
                            startDownload(preferences, getString(R.string.app_name), url);
                            break;
                        // A failed download is replaced by a new one.
                        case DownloadManager.STATUS_FAILED:
                            startDownload(preferences, getString(R.string.app_name), url);
                            break;
                    }
                }
                cursor.close();
            }
        } else {
            startDownload(preferences, getString(R.string.app_name), url);
        }
    }

    /**
     * Expects onAttach and setPresenter to have run already, since context and presenter are both
     * used here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.main_fragment, container, false);
        Bundle bundle = getArguments();
        if (bundle != null){
            authorization = bundle.getString("AUTHORIZATION");
        }
        refreshLayout = (SwipeToLoadLayout) root.findViewById(R.id.swipeToLoadLayout);
        recyclerView = (RecyclerView) root.findViewById(R.id.swipe_target);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ListSpacingItemDecoration(dpToPx(10, context), true, true));
        // Pauses Glide requests during a fling (the settling state) and resumes them when the list
        // is idle or being dragged, so images are not fetched for rows that fly past.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Glide.with(context.getApplicationContext()).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(context.getApplicationContext()).pauseRequests();

                        break;

                }
            }
        });

        // The header and footer are added and the listener is set before setAdapter. The adapter
        // derives view types from the header and footer, and it attaches click handlers only when
        // holders are created.
        adapter = new MemoirsAdapter(context, memoirs);
        View headerView = LayoutInflater.from(context).inflate(R.layout.memoirs_item0, recyclerView, false);
        View footerView = LayoutInflater.from(context).inflate(R.layout.memoirs_footer_item, recyclerView, false);
        adapter.addHeaderView(headerView);
        adapter.addFooterView(footerView);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(this);
        // index is 1 and num is page, which is 0, so showMemoirs replaces the list.
        presenter.loadMemoirs(authorization, 1, page, sortType);

        // Registers the @Subscribe methods below. They stay active until the matching call in onDestroy().
        EventBus.getDefault().register(this);

        // The completion receiver and the update check run only under this condition. onDestroy
        // unregisters under the same condition, which keeps registration and unregistration
        // paired.
        if ("_360".equals("suiyueshu")){
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            downloadReceiver = new DownloadCompleteReceiver();
            context.registerReceiver(downloadReceiver, filter);
            presenter.checkUpdate();
        }
        return root;
    }

    @Override
    public void showEmptyState() {

    }

    /**
     * Removes the item from the shared list before notifying the adapter, because the adapter
     * checks the list size to choose between a removal and a placeholder refresh.
     */
    @Override
    public void removeMemoir(int position) {
        memoirs.remove(position);
        adapter.removeMemoir(position);
    }

    /**
     * Asks the user to confirm a delete. Confirming calls presenter.deleteMemoir, which deletes by
     * personId and calls removeMemoir(position) only when the response reports success.
     */
    @Override
    public void showDeleteDialog(final int position, final String personId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getResources().getString(R.string.delete_message));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showEmptyState();
                presenter.deleteMemoir(authorization, position, personId);
            }
        });
        builder.setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * The stored context is used for dialogs, resources and casts to MainActivity throughout the
     * fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Saves the APK to the public Downloads folder under the title plus .apk, and shows a
     * notification on completion. The new id is kept in the field for the receiver and saved under
     * downloadApkId so a later update attempt can find it; apply writes asynchronously.
     */
    public void startDownload(SharedPreferences preferences, String title, String url){
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, title + ".apk");
        request.setTitle(title);
        request.setMimeType("application/vnd.android.package-archive");
        downloadId = dm.enqueue(request);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("downloadApkId", downloadId);
        editor.apply();
    }

    /**
     * Installs the file for the id in downloadId whenever any download-complete broadcast arrives.
     * getUriForDownloadedFile returns null unless that download succeeded, and a null URI skips
     * the install.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
                DownloadManager dm = (DownloadManager) MemoirsFragment.this.context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = dm.getUriForDownloadedFile(downloadId);
                if (uri!=null){
                    installApk(uri);
                }
            }
        }
    }

    /**
     * The branch depends on whether the URI text contains "file". Both branches open the installer
     * as a new task with the APK MIME type.
     */
    public void installApk(Uri uri) {
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!uri.toString().contains("file")){
            // A content URI from DownloadManager is handed on as it is, readable by the installer.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(install);
        }else{
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(install);
        }
    }

    /**
     * Offers an update only when the response succeeded and its versionCode is strictly higher
     * than the installed one. For example, with 12 installed, a remote 13 shows the dialog and a
     * remote 12 does not.
     */
    @Override
    public void showUpdate(AppUpdate update) {
        if (update.success){
            PackageManager packageManager = context.getPackageManager();
            try {
                int versionCode = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
                if (update.data.versionCode > versionCode){
                    showUpdateDialog(update.data.url);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setPresenter(MemoirListContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Stops both the refresh and load-more indicators so the layout does not stay busy, hides the
     * MainActivity progress dialog and shows the error message.
     */
    @Override
    public void onLoadError(Throwable tr) {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
        if (refreshLayout.isLoadingMore())
            refreshLayout.setLoadingMore(false);

        ((MainActivity)context).dismissProgressDialog();
        Toast.makeText(context, tr.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * A page of 0 replaces the list contents and any other value appends. notifyDataSetChanged is
     * used because the whole list may change.
     */
    @Override
    public void showMemoirs(List<MemoirsList> memoirsList) {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
        if (refreshLayout.isLoadingMore())
            refreshLayout.setLoadingMore(false);

        if (page == 0) {
            memoirs.clear();
            memoirs.addAll(memoirsList);
        }else{
            memoirs.addAll(memoirsList);
        }
        adapter.notifyDataSetChanged();
        // The empty-result toast applies only to appended pages, and is shown at most once.
        if (page!=0 && memoirsList.size() == 0 && canShowNoDataToast) {
            canShowNoDataToast = false;
            Toast.makeText(context, context.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null when the file cannot be parsed as a package archive.
     */
    public PackageInfo getArchivePackageInfo(String archiveFilePath){
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
        if (packageInfo != null){
            return packageInfo;
        }
        return null;
    }

    /**
     * True only for an archive of this same package whose versionCode exceeds the installed one. A
     * null archive, another package or an equal code gives false; for example, installed 5 and
     * archive 6 gives true.
     */
    public boolean isNewerVersion(PackageInfo archiveInfo){
        boolean isNewerVersion = false;
        if (archiveInfo != null){
            String packageName = context.getPackageName();
            if (archiveInfo.packageName.equals(packageName)){
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    if (archiveInfo.versionCode > packageInfo.versionCode){
                        isNewerVersion = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return isNewerVersion;
    }

    /**
     * Pull-to-refresh reloads the first page and replaces the list.
     */
    @Override
    public void onRefresh() {
        page = 0;
        presenter.loadMemoirs(authorization, 1, page, sortType);
    }

    /**
     * The presenter answers by showing the delete confirmation through showDeleteDialog.
     */
    @Override
    public void onRequestDelete(int position, String personId) {
        presenter.requestDelete(position, personId);
    }

    @Override
    public void onAddClick() {
        CreateMemoirsActivity.start(context, authorization);
    }

    /**
     * position is already a memoir index, since the adapter subtracts the header count.
     */
    @Override
    public void onItemClick(int position) {
        EventListsActivity.start(context, authorization, memoirs.get(position).personId);
    }

    /**
     * These EventBus subscribers run on the main thread, and all of them except onBindingPhone
     * reload the first page. onAddPerson and onCreateMemoir both take MemoirsList, so one posted
     * MemoirsList reaches both and triggers two loads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddEvent(HttpResult httpResult) {
        page = 0;
        presenter.loadMemoirs(authorization, 1, page, sortType);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddPerson(MemoirsList memoirsList) {
        page = 0;
        presenter.loadMemoirs(authorization, 1, page, sortType);
    }

    /**
     * Any String posted on EventBus replaces the token used for later requests; the current list
     * is not reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBindingPhone(String authorization) {
        this.authorization = authorization;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateMemoir(MemoirsList memoirsList) {
        page = 0;
        presenter.loadMemoirs(authorization, 1, page, sortType);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeleteMemoir(DeleteMemoir event) {
        page = 0;
        presenter.loadMemoirs(authorization, 1, page, sortType);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatePersonInfo(PersonInfo event) {
        page = 0;
        presenter.loadMemoirs(authorization, 1, page, sortType);
    }

    /**
     * Unregistering from EventBus ends the subscriptions made in onCreateView, so no events reach
     * a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadReceiver!=null && "_360".equals("suiyueshu")){
            context.unregisterReceiver(downloadReceiver);
        }
       EventBus.getDefault().unregister(this);
    }
}
