/*
 * Builds a view with a horizontal tab strip above a vertical list of content items, which a
 * ContentAD loader fetches one page at a time. loadInfo resets state, inflates the layout in
 * initView, then setTx binds the list adapter, creates the loader and asks for the first page. Tab
 * taps, pull-to-refresh and scrolling to the end all call loadAD with the page counter index and
 * the channel id mIds[position]. One listener then decides whether each result replaces or extends
 * contentDataList. The refreshing flag of refreshLayout is what tells that listener to replace the
 * list.
 */
package api.txInfo

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.idotools.sdk.gdt.R
import com.qq.e.ads.contentad.ContentAD
import com.qq.e.ads.contentad.ContentAdData

class TX_Info : InfoListAPI_TX() {

    private var recyclerView: RecyclerView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    private var myAdapter: LoadMoreAdapter? = null
    private var view: View? = null
    private var content: ContentAD? = null
    /**
     * Page number for the next loadAD call; it starts at 0 and goes up by one after each result
     * that has items.
     */
    private var index = 0
    private var contentDataList: ArrayList<ContentAdData> = ArrayList()
    private var tabRecyclerView:RecyclerView?=null
    private val mItems = arrayOf(
        "推荐",
        "时事",
        "军事",
        "财经",
        "汽车",
        "体育",
        "娱乐",
        "房产",
        "科技",
        "教育",
        "时尚",
        "人文",
        "摄影",
        "旅游",
        "健康",
        "星座",
        "美食",
        "家居",
        "育儿",
        "科普",
        "动漫",
        "图片",
        "生活",
        "社会",
        "国际"
    )
    /**
     * Channel ids matched to mItems by index, so the tab at position p loads mIds[p]; both arrays
     * have 25 entries.
     */
    private val mIds = arrayOf(98,100,103,104,105,106,107,108,109,110,111,112,113,115,116,117,118,119,122,123,128,136,143,1002,10001)
    private var position = 0
    /**
     * Channel id of the last load that returned a list; onNoContentAD compares it with the current
     * tab to tell an empty new channel from the end of the current one.
     */
    private var lastId = 0
    private var tabAdapter:TabAdapter?=null

    override fun loadInfo(
        context: Context?,
        appId: String?,
        callBack: LoadInfoCallBack?
    ): View? {
        // Reset so that a repeated loadInfo call starts from the first page with an empty list;
        // context must be non-null or the !! throws.
        contentDataList.clear()
        index = 0
        initView(context!!)
        setTx(context, appId, callBack)
        return view;
    }

    private fun initView(
        context: Context
    ) {
        // Inflated without a parent, so the returned view is attached by the caller.
        view = LayoutInflater.from(context).inflate(R.layout.info_content, null, false)
        tabRecyclerView = view!!.findViewById(R.id.tab_recycler_view)
        recyclerView = view!!.findViewById(R.id.recycler_view)
        refreshLayout = view!!.findViewById(R.id.refreshLayout)
        refreshLayout!!.setColorSchemeColors(Color.BLUE, Color.GREEN, Color.YELLOW)
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        tabRecyclerView!!.layoutManager=layoutManager
        tabAdapter= TabAdapter(context,mItems,object : TabAdapter.TabOnItemClickListener {
            override fun onItemClick(temView: View, position: Int) {
                // Setting isRefreshing before loading makes onContentADLoaded replace the list
                // with the new channel's items instead of appending them.
                refreshLayout!!.isRefreshing=true
                index=0
                this@TX_Info.position=position
                Log.e("info",mIds[position].toString())
                content!!.loadAD(index,mIds[position],true)
            }
        })
        tabRecyclerView!!.adapter=tabAdapter
        recyclerView!!.layoutManager=LinearLayoutManager(context)
        recyclerView!!.addOnScrollListener(object : RecyclerOnScrollListener() {
            override fun onLoadMore() {
                // Shows the loading footer; the listener later sets LOADING_COMPLETE or
                // LOADING_END when the request finishes.
                myAdapter!!.loadState = myAdapter!!.LOADING
                if(content!=null) {
                    content!!.loadAD(index, mIds[position], true)
                }
            }
        })
        // A refresh starts again from the first page. Because isRefreshing is true, the result
        // replaces the list.
        refreshLayout!!.setOnRefreshListener(object :SwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                index=0
                if(content!=null){
                    content!!.loadAD(index,mIds[position],true)
                }
            }
        }
        )
    }

    private fun setTx(
        context: Context,
        appId: String?,
        callBack: LoadInfoCallBack?
    ) {
        myAdapter = LoadMoreAdapter(context, contentDataList, LoadMoreItemClickListener(callBack))
        recyclerView!!.adapter = myAdapter
        content = ContentAD(context, appId, object : ContentAD.ContentADListener {
            override fun onNoContentAD(errorCode: Int) {
                Log.e("info", "onContentADError:" + errorCode)
                refreshLayout!!.isRefreshing = false
                // A different id means the current tab has not loaded yet, so the previous
                // channel's items are cleared; for the same channel with items shown, an empty
                // reply marks the end of the list instead.
                if(lastId!=mIds[position]){
                    contentDataList.clear()
                    myAdapter!!.notifyDataSetChanged()
                    Toast.makeText(context, "没有更多咯", Toast.LENGTH_SHORT).show()
                }else if(contentDataList.size>0){
                    myAdapter!!.loadState = myAdapter!!.LOADING_END
                }

                if (callBack != null) {
                    callBack.onNoContent(errorCode)
                }
            }

            override fun onADVideoLoaded(adData: ContentAdData?) {
                Log.e("info", "onADVideoLoaded")
            }


            override fun onContentADStatusChanged(adData: ContentAdData?) {
                Log.e("info", "onContentADStatusChanged")
            }

            override fun onContentADError(adData: ContentAdData?, errorCode: Int) {
                Log.e("info", "onContentADError")
                refreshLayout!!.isRefreshing = false
                myAdapter!!.loadState = myAdapter!!.LOADING_COMPLETE
                Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show()
                if (callBack != null) {
                    callBack.onContentError(errorCode)
                }
            }

            override fun onContentADLoaded(list: MutableList<ContentAdData>?) {
                Log.e("info", "onContentADLoaded")
                // Recorded before the empty check, so an empty list also counts as this channel
                // having loaded.
                lastId = mIds[this@TX_Info.position]
                myAdapter!!.loadState = myAdapter!!.LOADING_COMPLETE
                if (list!!.isNotEmpty()) {
                    if (refreshLayout!!.isRefreshing) {
                        contentDataList.clear()
                        contentDataList.addAll(list)
                        // Attaching the adapter again makes the RecyclerView rebuild every row
                        // from the replaced list.
                        recyclerView!!.adapter = myAdapter
                        refreshLayout!!.isRefreshing = false
                        // Reset here and raised by one below, so after a refresh index is 1 and
                        // the next scroll asks for page 1.
                        index = 0
                    } else {
                        contentDataList.addAll(list)
                        myAdapter!!.notifyDataSetChanged()
                    }
                    index++
                    if (callBack != null) {
                        callBack.onContentLoaded()
                    }
                } else {
                    // An empty list leaves contentDataList and index unchanged and reports -1 to
                    // the callback.
                    refreshLayout!!.isRefreshing = false
                    if (callBack != null) {
                        callBack.onContentError(-1)
                    }
                }
            }
        })
        // 98 equals mIds[0], which matches the starting position of 0.
        content!!.loadAD(index,98,true)
    }


}
