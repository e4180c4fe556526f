/*
 * Shows the recorded videos from VideoListModel in a vertical list and acts on taps within each
 * row: cover or play opens the player, GIF turns the whole video into a GIF file on an io thread,
 * compress opens the compress screen, and more asks before deleting. The list is reloaded on every
 * onResume and on pull-to-refresh, and each reload replaces the adapter data. Deletion first tries
 * a direct file delete. On API 30 and above, when that fails on a device that is neither
 * HONOR-branded nor on API 34, it asks the system for write access through the launcher registered
 * in onCreate. The launcher's callback then retries using the row index kept in deletePosition.
 * Subscriptions are collected in mDisposable, which onDestroyView clears along with cancelling
 * MediaKit.
 */
package com.pd.ScreenRecording.biz.main.list;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalnolin.mediakit.MediaKit;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.vallelia.screen.record.togif.GifExtractor;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.base.BaseFragment;
import com.pd.ScreenRecording.biz.main.list.model.VideoInfoVO;
import com.pd.ScreenRecording.biz.main.list.model.VideoListModel;
import com.pd.ScreenRecording.biz.video_compress.VideoCompressAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.glide.GlideHelper;
import com.pd.ScreenRecording.widgets.RoundCornerImageView;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;
import com.pd.ScreenRecording.widgets.dialog.ProgressDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

/**
 * Lists recorded videos. It supports play, GIF conversion, compress and delete per row, plus
 * pull-to-refresh and an empty view when no videos remain.
 */
public class VideoListFrag extends BaseFragment {
    private static final String TAG = "VideoListFrag";
    private RecyclerView mRecyclerView;
    private RvAdapter mAdapter;
    private SwipeRefreshLayout mSrl;
    private RelativeLayout mRlBanner;
    /**
     * Request code passed to startActivityForResult when navToVideoPick opens the chooser.
     */
    private static final int REQUEST_COMPRESS_VIDEO = 1911;

    /**
     * Holds the list-loading and GIF subscriptions. onDestroyView calls clear() rather than
     * dispose(), so the container stays usable and later reloads can still add to it.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    private VideoListModel model = new VideoListModel();
    /**
     * Adapter index of the row whose deletion is in progress. It is written before the delete
     * attempt and read again in the launcher callback once the user answers the system write
     * request.
     */
    private int deletePosition = 0;
    /**
     * Launches the system write-access request built in showDeleteDialog; the result arrives in
     * the callback set up in onCreate.
     */
    private ActivityResultLauncher<IntentSenderRequest> launcher;

    public VideoListFrag() {
        // Required empty public constructor
    }

    public static VideoListFrag newInstance() {
        return new VideoListFrag();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate because result launchers must be registered before the fragment
        // reaches STARTED. On RESULT_OK the user has granted write access, so deletion is retried
        // for the row saved in deletePosition.
        launcher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    mRoot.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted through mRoot so the retry runs later on the main thread.
                            // Only the path is retried: the row is removed only if this second
                            // delete succeeds, and a refusal (any result other than RESULT_OK)
                            // leaves the list as it was.
                            boolean deleted = AVFileUtil.INSTANCE.deleteFile(getActivity(),
                                    mAdapter.getData().get(deletePosition).getPath(), false);
                            if(deleted) {
                                mAdapter.getData().remove(deletePosition);
                                mAdapter.notifyDataSetChanged();
                                // Removing the last row swaps in the empty layout, the same one
                                // getVideoList shows for an empty result.
                                if(mAdapter.getData().size() == 0) {
                                    mAdapter.setEmptyView(R.layout.empty_view_video_list);
                                }
                            }
                        }
                    });

                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRoot is the field other methods post Runnables to, so it must be assigned before any of
        // them run.
        mRoot = inflater.inflate(R.layout.frag_list, container, false);
        initViews(mRoot);
        // initData must follow initViews, because it wires listeners onto mSrl and mRecyclerView,
        // which stay null until initViews looks them up.
        initData();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposes pending list loads and any running GIF conversion; disposal reaches the
        // extractor through the emitter's cancellable.
        mDisposable.clear();
        MediaKit.instance(requireContext()).cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Reloads on each resume, so the list is rebuilt after returning from the player or
        // compress screen and after the system write-access dialog closes.
        getVideoList();
    }

    @Override
    public void initViews(View view) {
        mRlBanner = view.findViewById(R.id.fl_fl_banner);
        mSrl = view.findViewById(R.id.srl_fl);
        mRecyclerView = view.findViewById(R.id.rv_fl);
    }

    @Override
    protected void initData() {

        // The spinner started by a pull is stopped by setRefresh(false), which both onNext and
        // onError of getVideoList call.
        mSrl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getVideoList();
            }
        });

        mAdapter = new RvAdapter();
        // Every id here gets click callbacks. iv_il_cut is registered but its case below does
        // nothing when tapped.
        mAdapter.addChildClickViewIds(R.id.iv_il_cover, R.id.iv_il_play, R.id.iv_il_gif, R.id.iv_il_compress, R.id.iv_il_cut, R.id.iv_il_more);
        mAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                // The row's data is looked up by the position the adapter reports for the tapped
                // child view.
                VideoInfoVO item = (VideoInfoVO) adapter.getData().get(position);
                switch (view.getId()){
                    // The cover and the play icon fall through to the same action.
                    case R.id.iv_il_cover:
                    case R.id.iv_il_play:
                        navToVideoPlay(item.getPath());
                        break;
                    case R.id.iv_il_gif:
                        videoToGif(item);
                        break;
                    case R.id.iv_il_compress:
                        videoCompress(item);
                        break;
                    case R.id.iv_il_cut:
                        break;
                    case R.id.iv_il_more:
                        showDeleteDialog(position, item);
                        break;
                }
            }
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);


    }

    /**
     * Asks for confirmation, then deletes the file at vo's path and removes the row at position.
     * The position is the one captured when the row was tapped.
     */
    private void showDeleteDialog(int position, VideoInfoVO vo) {
        new DoubleChoiceDialog.Builder()
                .setTitle("删除视频")
                .setContent("确认删除吗?")
                .setPositiveText("确定")
                .setNegativeText("取消")
                .setPositiveEm(true)
                .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                    @Override
                    public void onClickPositive(@NonNull DoubleChoiceDialog dialog) {
                        dialog.dismiss();
                        // Saved before the attempt so the launcher callback can find the same row
                        // if a system write request is needed.
                        deletePosition = position;
                        boolean deleted = AVFileUtil.INSTANCE.deleteFile(getActivity(), vo.getPath(), false);
                        // The row is removed if the delete succeeded. It is also removed, even
                        // when deleteFile returned false, if the maker is HONOR (case-insensitive)
                        // or the API level is exactly 34. In those cases the write-request branch
                        // is skipped; for example, a failed delete on API 34 only drops the row
                        // from the list.
                        if(deleted || Build.MANUFACTURER.equalsIgnoreCase("HONOR") || Build.VERSION.SDK_INT == Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                            mAdapter.getData().remove(position);
                            mAdapter.notifyDataSetChanged();
                            if(mAdapter.getData().size() == 0) {
                                mAdapter.setEmptyView(R.layout.empty_view_video_list);
                            }
                        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ArrayList<Uri> list = new ArrayList<>();
                            list.add(vo.getUri());
                            // Builds a PendingIntent for the system dialog that asks the user to
                            // grant write access to this single MediaStore Uri.
                            PendingIntent pendingIntent = MediaStore.createWriteRequest(getActivity().getContentResolver(), list);
                            IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build();
                            launcher.launch(intentSenderRequest);
                        }


                    }

                    @Override
                    public void onClickNegative(@NonNull DoubleChoiceDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show(getActivity().getSupportFragmentManager(), TAG);
    }

    private void videoCompress(VideoInfoVO vo) {
       VideoCompressAct.actionStart(getActivity(), vo.getPath());
    }

    private void videoToGif(VideoInfoVO vo) {

        // The output name comes from the current time to the second, so names are unique only to
        // the second.
        DateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        Date date = Calendar.getInstance().getTime();
        // The target directory is created first so the encoder has somewhere to write the GIF.
        AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH());
        String fileName = AVFileUtil.INSTANCE.getSCREEN_IMG_PATH() + dateFormat.format(date) + ".gif";
        // The encoding work runs on an io thread and the result arrives on the main thread. The
        // stream emits one Unit on success, fails on an encoder error, and emits nothing after a
        // cancel.
        Observable.create(new ObservableOnSubscribe<Unit>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<Unit> emitter) throws Throwable {
                GifExtractor extractor = new GifExtractor();
                // Disposing (onDestroyView) stops the encoding; it then ends through onCancel.
                emitter.setCancellable(extractor::cancel);
                // Cancelling from the dialog stops the extractor and closes the dialog. The
                // extractor's onCancel callback is empty, so no toast follows.
                ProgressDialog progressDialog = ProgressDialog.newInstance("视频转gif中",
                        new ProgressDialog.CancelListener() {
                            @Override
                            public void onCancel(@NonNull ProgressDialog dialog) {
                                extractor.cancel();
                                dialog.dismiss();
                            }
                        });


                // The dialog is shown, updated and dismissed on the main thread; this runs on io.
                mRoot.post(() -> progressDialog.show(getActivity().getSupportFragmentManager(), "ProgressDialog"));
                // Encodes the range from 0 to the video's full duration, written to fileName. The
                // other numeric arguments are passed through exactly as written.
                extractor.encoderVideo(BaseApp.Companion.getContext(), vo.getPath(), fileName, 0, vo.getDuration(),  10, 10, 600, 600, new GifExtractor.OnProgressListener() {
                    @Override
                    public void onProgress(int percent) {
                       // Progress callbacks come from the encoding thread, so each percent is
                       // posted to the main thread before it touches the dialog.
                       mRoot.post(() -> progressDialog.setProgress(percent));
                    }

                    @Override
                    public void onError() {
                        // dismissAllowingStateLoss keeps the dismissal from throwing if the
                        // fragment state is already saved. The error then reaches the subscriber,
                        // which shows the failure toast.
                        mRoot.post(progressDialog::dismissAllowingStateLoss);
                        emitter.onError(new IllegalStateException("video to gif error"));
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onEnd() {
                        mRoot.post(progressDialog::dismissAllowingStateLoss);
                        // The written file goes to indexFile and the extractor is released before
                        // onNext, so the success toast appears only after both are done.
                        AVFileUtil.INSTANCE.indexFile(BaseApp.Companion.getContext(), fileName);
                        extractor.videoRelease();
                        emitter.onNext(Unit.INSTANCE);
                    }
                });
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Unit>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // Tracked in mDisposable so onDestroyView stops a conversion still running.
                        mDisposable.add(d);
                    }

                    @Override
                    public void onNext(@NonNull Unit unit) {
                        Log.d(TAG, "onNext: " + fileName);
                        // The toast includes the full output path of the new GIF.
                        Toast.makeText(getContext(), "视频转gif成功!" + fileName, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.d(TAG, "onError: ");
                        Toast.makeText(getContext(), "视频转gif失败!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void navToVideoPlay(String path) {
        VideoPlayAct.actionStart(getActivity(), path);
    }


    /**
     * Binds each VideoInfoVO to an item_list row. It is static, so it holds no reference to the
     * fragment; clicks are handled by the listener set in initData.
     */
    private static class RvAdapter extends BaseQuickAdapter<VideoInfoVO, BaseViewHolder>{

        public RvAdapter() {
            // The no-argument constructor always uses the item_list layout.
            this(R.layout.item_list);
        }

        public RvAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder holder, VideoInfoVO itemData) {
            TextView tvTitle = holder.getView(R.id.tv_il_title);
            TextView tvDuration = holder.getView(R.id.tv_il_duration);
            TextView tvLocation = holder.getView(R.id.tv_il_location);
            ImageView ivPlay = holder.getView(R.id.iv_il_play);
            RoundCornerImageView ivCover = holder.getView(R.id.iv_il_cover);
            ImageView ivGif = holder.getView(R.id.iv_il_gif);
            ImageView ivCompress = holder.getView(R.id.iv_il_compress);
            ImageView ivCut = holder.getView(R.id.iv_il_cut);

            tvTitle.setText(itemData.getName());
            // Duration is formatted by TimeUtil from the value stored in the item.
            tvDuration.setText("时长: " + TimeUtil.INSTANCE.getStringForTime(itemData.getDuration()));
            // The location text is the same fixed label for every row.
            tvLocation.setText("位置: 系统相册");
            // The cover is a thumbnail taken from the video at the given path, with 1L passed as
            // the time argument.
            GlideHelper.loadVideoThumb(ivCover, itemData.getPath(), 1L);

        }
    }

    /**
     * The null check makes this a no-op when called before initViews has assigned mSrl.
     */
    private void setRefresh(boolean refresh) {
        if(mSrl != null) {
            mSrl.setRefreshing(refresh);
        }
    }

    public void getVideoList(){
        // No schedulers are applied here, and onNext changes the adapter, so the model's
        // observable must deliver on the main thread.
        model.getVideoList()
                .subscribe(new Observer<List<VideoInfoVO>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        mDisposable.add(d);
                    }

                    @Override
                    public void onNext(@NonNull List<VideoInfoVO> videoInfoVOS) {
                        Log.d(TAG, "onNext: " + videoInfoVOS.toString());
                        // Both branches replace the adapter data with the new list. Later row
                        // deletions mutate that same list through getData(). The empty branch also
                        // installs the empty layout.
                        if (videoInfoVOS.size() > 0) {
                            mAdapter.setNewInstance(videoInfoVOS);
                        } else {
                            //empty view
                            mAdapter.setNewInstance(videoInfoVOS);
                            mAdapter.setEmptyView(R.layout.empty_view_video_list);
                        }
                        setRefresh(false);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        Log.d(TAG, "onError: " + e.getLocalizedMessage());
                        // On failure the spinner stops and the rows already shown stay unchanged.
                        setRefresh(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Opens a chooser for a video. Up to API 23 (M) it uses ACTION_PICK; above that it uses
     * ACTION_GET_CONTENT limited to openable content.
     */
    private void navToVideoPick() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            intent.setAction(Intent.ACTION_PICK);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        // The data Uri is the external images collection, while the MIME type narrows the choice
        // to videos.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
        startActivityForResult(Intent.createChooser(intent, "选择文件"),
                REQUEST_COMPRESS_VIDEO);
    }

}
