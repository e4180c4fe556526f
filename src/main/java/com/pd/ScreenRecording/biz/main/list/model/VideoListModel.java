/*
 * Loads the video list from AVFileUtil.getVideos off the main thread and turns each entry into a
 * VideoInfoVO. getVideoList reads the beans on an io thread and converts them one by one through
 * convert. It delivers the finished list on the Android main thread, so subscribers may update
 * views directly.
 */
package com.pd.ScreenRecording.biz.main.list.model;

import com.vallelia.screen.record.bean.VideoInfo;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.base.BaseModel;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.BaseObservableBean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VideoListModel extends BaseModel {

    private static final String TAG = "VideoListModel";



    /**
     * 获取Video List
     */
    public Observable<List<VideoInfoVO>> getVideoList() {
        // Nothing is read until subscription. Each subscription reads the list again, emits it
        // once and then completes.
        return Observable.create(new ObservableOnSubscribe<List<BaseObservableBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BaseObservableBean>> emitter) throws Throwable {
                List<BaseObservableBean> beans = AVFileUtil.INSTANCE.getVideos(BaseApp.Companion.getContext());
                emitter.onNext(beans);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
        .map(new Function<List<BaseObservableBean>, List<VideoInfoVO>>() {
            @Override
            public List<VideoInfoVO> apply(List<BaseObservableBean> list) throws Throwable {
                // An empty source list yields an empty result, never null, and the source order is
                // kept.
                List<VideoInfoVO> result = new ArrayList<>();
                for (BaseObservableBean item : list) {
                    // Every bean must be a VideoInfo: any other type throws ClassCastException,
                    // which ends the stream through onError instead of delivering a list.
                    VideoInfo vi = (VideoInfo) item;
                    VideoInfoVO vo = convert(vi);
                    result.add(vo);
                }
                return result;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Copies field by field onto a new VO; the argument must not be null.
     */
    public static VideoInfoVO convert(VideoInfo vi) {
        VideoInfoVO vo = new VideoInfoVO();
        vo.setName(vi.getName());
        vo.setAlbum(vi.getAlbum());
        vo.setArtist(vi.getAlbum());
        vo.setDisplayName(vi.getDisplayName());
        vo.setMimeType(vi.getMimeType());
        vo.setPath(vi.getPath());
        vo.setUri(vi.getUri());
        vo.setSize(vi.getSize());
        vo.setDuration(vi.getDuration());
        return vo;
    }

    public List<VideoInfoVO> getVideoListByDuration() {
        return null;
    }

    public List<VideoInfoVO> getVideoListByTime() {
        return null;
    }
}
