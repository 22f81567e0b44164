/*
 * Fetches news posts in the background and shows them either as a scrollable list or as a single
 * post, switching between the loader, list, detail and empty views by visibility. onCreate binds
 * the views, pads the header for the system bars and starts loadNews. loadNews stores the result
 * in newsItems and builds one row per post, and tapping a row opens showDetail. The showingDetail
 * flag tells the header back button and system back to return to the list before closing the
 * activity.
 */
package com.zenmetix.mobilitymap

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * NewsActivity — shows the server's news posts as a
 * scrollable list with title, date and preview. Tapping a post
 * opens the detail view with the full text.
 */
class NewsActivity : LmmAppCompatActivity() {

    private lateinit var btnBack: ImageButton
    private lateinit var tvHeaderTitle: TextView
    private lateinit var loader: ProgressBar
    private lateinit var listScroll: ScrollView
    private lateinit var listContainer: LinearLayout
    private lateinit var detailScroll: ScrollView
    private lateinit var tvDetailTitle: TextView
    private lateinit var tvDetailDate: TextView
    private lateinit var tvDetailBody: TextView
    private lateinit var emptyView: TextView

    /**
     * Holds the posts from the last successful fetch. After a failed fetch it keeps its old value,
     * which is empty on first load, so showList then shows the empty view.
     */
    private var newsItems: List<NewsItem> = emptyList()
    /**
     * True only while showDetail's view is up. Both back paths read it to decide between showList
     * and closing.
     */
    private var showingDetail = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkManager.init(this)
        setContentView(R.layout.activity_news)
        SystemBars.enable(this)

        btnBack          = findViewById(R.id.btnNewsBack)
        tvHeaderTitle    = findViewById(R.id.tvNewsHeaderTitle)
        loader           = findViewById(R.id.newsLoader)
        listScroll       = findViewById(R.id.newsListScroll)
        listContainer    = findViewById(R.id.newsListContainer)
        detailScroll     = findViewById(R.id.newsDetailScroll)
        tvDetailTitle    = findViewById(R.id.tvNewsDetailTitle)
        tvDetailDate     = findViewById(R.id.tvNewsDetailDate)
        tvDetailBody     = findViewById(R.id.tvNewsDetailBody)
        emptyView        = findViewById(R.id.tvNewsEmpty)

        // Sets the header's top padding to the system-bar top inset plus 16 instead of adding to
        // it, so repeated dispatches don't stack up. For example, a 24 px inset gives 40 px of
        // padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.newsHeader)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                v.paddingLeft,
                systemBars.top + 16,
                v.paddingRight,
                v.paddingBottom
            )
            insets
        }
        // Asks for insets to be dispatched so the listener runs even if insets were already
        // applied before it was set.
        ViewCompat.requestApplyInsets(findViewById(R.id.newsHeader))

        btnBack.setOnClickListener {
            if (showingDetail) {
                showList()
            } else {
                finish()
            }
        }

        loadNews()
    }

    /** Back closes the detail view first, otherwise the activity. */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (showingDetail) showList() else super.onBackPressed()
    }

    /** Loads the posts in the background in a coroutine and shows the list. */
    private fun loadNews() {
        // Only the loader stays visible while the request runs, so no stale list or empty text
        // shows at the same time.
        loader.visibility = View.VISIBLE
        listScroll.visibility = View.GONE
        detailScroll.visibility = View.GONE
        emptyView.visibility = View.GONE

        lifecycleScope.launch(Dispatchers.IO) {
            // The blocking network call runs on the IO dispatcher. A null result means a network
            // error, parse error or unsuccessful response.
            val items = NewsApi.fetch()
            // The views may only be changed on the main thread, so the result is handled there.
            withContext(Dispatchers.Main) {
                loader.visibility = View.GONE
                if (items == null) {
                    Toast.makeText(
                        this@NewsActivity, R.string.network_error, Toast.LENGTH_SHORT
                    ).show()
                    emptyView.visibility = View.VISIBLE
                    // Leaves newsItems unchanged, so a later showList still reflects the previous
                    // data.
                    return@withContext
                }
                newsItems = items
                if (items.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                } else {
                    renderList(items)
                    listScroll.visibility = View.VISIBLE
                }
            }
        }
    }

    /** Fills the list container with one row per post. */
    private fun renderList(items: List<NewsItem>) {
        listContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (item in items) {
            // The row is inflated with attachToRoot false and added explicitly by addView below.
            val row = inflater.inflate(R.layout.item_news, listContainer, false)
            row.findViewById<TextView>(R.id.tvNewsItemTitle).text = item.title
            row.findViewById<TextView>(R.id.tvNewsItemDate).text = formatDate(item.createdAt)
            row.findViewById<TextView>(R.id.tvNewsItemPreview).text = item.body
            // Each click listener captures its own item, so a row always opens the post it was
            // built from.
            row.setOnClickListener { showDetail(item) }
            listContainer.addView(row)
        }
    }

    /** Shows the list view and resets the header. */
    private fun showList() {
        showingDetail = false
        tvHeaderTitle.setText(R.string.news_title)
        // Visibility is decided from newsItems, not from what the container holds.
        listScroll.visibility = if (newsItems.isEmpty()) View.GONE else View.VISIBLE
        detailScroll.visibility = View.GONE
        emptyView.visibility = if (newsItems.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Opens the detail view for one post. */
    private fun showDetail(item: NewsItem) {
        showingDetail = true
        tvHeaderTitle.text = item.title
        tvDetailTitle.text = item.title
        tvDetailDate.text = formatDate(item.createdAt)
        tvDetailBody.text = item.body
        listScroll.visibility = View.GONE
        detailScroll.visibility = View.VISIBLE
        emptyView.visibility = View.GONE
        // Resets the scroll position so a newly opened post starts at its top rather than where
        // the previous one was left.
        detailScroll.scrollTo(0, 0)
    }

    /** Diese Methode wandelt einen ISO-Zeitstempel in ein lesbares Format um. */
    private fun formatDate(iso: String): String {
        // A missing timestamp shows as blank text rather than going through the parser.
        if (iso.isEmpty()) return ""
        return try {
            val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            parser.timeZone = TimeZone.getTimeZone("UTC")
            // The trailing Z and any fractional seconds are removed so the text matches the
            // pattern. It is read as UTC and then printed in the device's default time zone.
            val date = parser.parse(iso.replace("Z", "").substringBefore("."))
            SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault()).format(date!!)
        } catch (e: Exception) {
            // On any parse failure the raw timestamp is shown unchanged.
            iso
        }
    }
}
