/*
 * Shows the saved history rows of one list type from the HISTORY_INFO table and asks the bound
 * PixivService to fetch further pages into it. onStart opens the database, queries the cursor,
 * sets the adapter and registers the broadcast receiver, and onStop undoes those steps. When the
 * service connects, a saved scroll position and page are restored, or the first page is requested
 * if there is none. Fetch results arrive as broadcasts that hide the footer progress, requery the
 * cursor and update the count text and the load-next button.
 */
package jp.mirenix.android.pixivviewer.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.WrapperListAdapter

import jp.mirenix.android.di.annotation.ResourceView
import jp.mirenix.android.di.annotation.Restorable
import jp.mirenix.android.pixivviewer.AppLog
import jp.mirenix.android.pixivviewer.R
import jp.mirenix.android.pixivviewer.database.HistoryDao
import jp.mirenix.android.pixivviewer.database.PixivDBHelper
import jp.mirenix.android.pixivviewer.service.PixivService
import jp.mirenix.android.pixivviewer.widget.HistoryListAdapter

class HistoryListActivity : AbstractPixivActivity() {

    @ResourceView(R.id.txt_history_count)
    private var txtHistoryCount: TextView? = null
    @ResourceView(R.id.lv_history)
    private var lvHistory: ListView? = null

    @Restorable
    internal var listType = -1
    @Restorable
    internal var currentPage: Int = 0
    @Restorable
    internal var currentPos: Int = 0

    private var footer: View? = null
    private var db: SQLiteDatabase? = null
    /**
     * The database and cursor are open only between onStart and onStop.
     */
    private var cursor: Cursor? = null

    // the list view wraps the adapter once a footer view is added
    private val adapter: HistoryListAdapter
        get() {
            // This only works after onStart has set the adapter; a null adapter fails the cast.
            val adapter = lvHistory!!.adapter
            return if (adapter is WrapperListAdapter) {
                adapter.wrappedAdapter as HistoryListAdapter
            } else {
                adapter as HistoryListAdapter
            }
        }

    override fun onPixivServiceConnected(service: PixivService) {
        super.onPixivServiceConnected(service)
        // For example, list type 1 reads the position stored under key 4001, the same key the item
        // click saves under.
        currentPos = infoMgr.getLastPosition("LIST",
                (listType + 4000).toLong()).toInt()
        if (currentPos == -1) {
            infoMgr.clearHistories()
        }
        AppLog.i("currentPos=$currentPos")

        // A negative position, including -1 after the histories were cleared, starts a fresh load
        // from page 1.
        if (currentPos < 0) {
            loadNext()
        } else {
            val currentPage = infoMgr.getCurrentPage(listType + 4000)
            if (currentPage > 0) {
                this.currentPage = currentPage
            }
            // A maxCount of 0 with changeCount false only requeries and scrolls, and leaves the
            // count text and button unchanged.
            onChangeList(0, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.history_list)
        listType = intent.getIntExtra("jp.mirenix.android.pixivviewer.list_type", -1)
        if (listType < 0) {
            AppLog.e("something wrong")
            finish()
            return
        }
        AppLog.d("list type:$listType")
        footer = layoutInflater.inflate(R.layout.next_list_page_view, null)
        lvHistory!!.addFooterView(footer!!)
        lvHistory!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(view: AdapterView<*>, view1: View, i: Int, l: Long) {
                // The footer's position equals the row count (with 20 rows it is index 20), so a
                // tap on the footer is ignored here.
                if (i >= adapter.count) {
                    return
                }
                val item = adapter.getItem(i) as Cursor
                val illustId = item.getLong(item.getColumnIndexOrThrow("ILLUST_ID"))
                infoMgr.clearLastPosition("MEDIUM")
                infoMgr.saveLastPosition("LIST",
                        (listType + 4000).toLong(), view.firstVisiblePosition.toLong())
                val intent = Intent(this@HistoryListActivity, MediumViewActivity::class.java)
                intent.putExtra("jp.mirenix.android.pixivviewer.illust_id", illustId)
                // The medium view is opened with the fixed list type 5000, not this list's type.
                intent.putExtra("jp.mirenix.android.pixivviewer.list_type", 5000)
                intent.putExtra("jp.mirenix.android.pixivviewer.from_implicit", true)
                startActivity(intent)
            }
        }

        if (prefs.autoPageForwarding) {
            lvHistory!!.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int,
                                      visibleItemCount: Int, totalItemCount: Int) {
                    val btnLoadNext = footer!!.findViewById<View>(R.id.btn_load_next_page)
                    // This fires when the footer is the last visible row. The visible and enabled
                    // check stops repeat requests while one is in flight (button GONE) or after
                    // loading was disabled.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (btnLoadNext.visibility == View.VISIBLE && btnLoadNext.isEnabled) {
                            loadNext()
                        }
                    }
                }
            })
        }

        val btnLoadNext = footer!!.findViewById<View>(R.id.btn_load_next_page) as Button
        btnLoadNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                loadNext()
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // A new database and cursor are opened on each start because onStop closes them.
        db = PixivDBHelper(this).readableDatabase
        // Rows are filtered by the numeric list type and ordered by SEQ.
        cursor = db!!.query("HISTORY_INFO", HistoryDao.COLUMNS, "TYPE=" + listType,
                null, null, null, "SEQ")
        val adapter = HistoryListAdapter(this, cursor, true)
        lvHistory!!.adapter = adapter
        val filter = IntentFilter()
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED")
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED")
        filter.addAction("jp.mirenix.android.pixivviewer.ILLUST_LIST_MAX_PAGE_CHANGED")
        // Broadcasts only reach this receiver while the activity is started.
        registerReceiver(bcReceiver, filter)
    }

    override fun onStop() {
        // The receiver is unregistered before the cursor closes, so onReceive cannot requery a
        // closed cursor.
        unregisterReceiver(bcReceiver)
        if (cursor != null) {
            cursor!!.close()
            cursor = null
        }
        if (db != null) {
            db!!.close()
            db = null
        }
        super.onStop()
    }

    override fun onBackPressed() {
        // The restorable fields are reset so a later restore does not bring back this list's
        // state.
        listType = -1
        currentPage = 0
        currentPos = 0
        super.onBackPressed()
    }

    private fun loadNext() {
        val service = service
        // Without a connected service nothing is requested and the page counter stays the same.
        if (service != null) {
            progressOn()
            when (listType) {
                0 -> service.viewAll(currentPage + 1)
                1 -> service.ratingAll(currentPage + 1)
                2 -> service.commentAll(currentPage + 1)
            }
            // The counter advances when the request is sent, and the failure broadcast does not
            // move it back.
            currentPage++
        }
    }

    private fun onChangeList(maxCount: Int, changeCount: Boolean) {
        val adapter = adapter
        // When the count changes, the first visible row is captured before the requery so the list
        // can return to it afterwards; otherwise the restored position is kept.
        if (changeCount) {
            currentPos = lvHistory!!.firstVisiblePosition
        }
        // This count is compared with the count after the requery to tell whether the fetch added
        // any rows.
        val prevCount = adapter.count
        if (cursor != null) {
            cursor!!.requery()
        }
        adapter.notifyDataSetChanged()
        lvHistory!!.smoothScrollToPosition(currentPos)
        if (changeCount) {
            // A positive maxCount shows "count of max" and a negative one shows the unknown text.
            // Zero, which the failure path passes, leaves the text as it was.
            if (maxCount > 0) {
                txtHistoryCount!!.text = getString(R.string.illust_list_count_fmt,
                        adapter.count, maxCount)
            } else if (maxCount < 0) {
                txtHistoryCount!!.text = getString(R.string.illust_list_count_unknwon)
            }
            val maxPage = infoMgr.getMaxPage(listType + 4000)
            // && binds tighter than ||. For example, with maxPage 3 and currentPage 3, or with no
            // new rows (20 before and after), the button is disabled.
            if (maxPage != -1 && currentPage >= maxPage ||
                    prevCount == adapter.count) {
                disableLoadNext()
            }
        }
    }

    private fun disableLoadNext() {
        // The footer is null until onCreate inflates it.
        val footer = footer ?: return
        val btnLoadNext = footer.findViewById<View>(R.id.btn_load_next_page)
        btnLoadNext.isEnabled = false
    }

    /**
     * Hiding the button also blocks the auto-load scroll listener, which needs it to be visible.
     */
    private fun progressOn() {
        val progress = footer!!.findViewById<View>(R.id.prg_loading_next_page)
        progress.visibility = View.VISIBLE
        val btnLoadNext = footer!!.findViewById<View>(R.id.btn_load_next_page)
        btnLoadNext.visibility = View.GONE
    }

    private fun progressOff() {
        val progress = footer!!.findViewById<View>(R.id.prg_loading_next_page)
        progress.visibility = View.GONE
        val btnLoadNext = footer!!.findViewById<View>(R.id.btn_load_next_page)
        btnLoadNext.visibility = View.VISIBLE
    }

    private val bcReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            AppLog.d("got action:" + action!!)
            if ("jp.mirenix.android.pixivviewer.ILLUST_LIST_CHANGED" == action) {
                progressOff()
                // A missing count extra gives -1, which selects the unknown-count text.
                val count = intent.getIntExtra("jp.mirenix.android.pixivviewer.illust_count", -1)
                onChangeList(count, true)
            } else if ("jp.mirenix.android.pixivviewer.ILLUST_LIST_GET_FAILED" == action) {
                progressOff()
                onChangeList(0, true)
            }
        }
    }
}
