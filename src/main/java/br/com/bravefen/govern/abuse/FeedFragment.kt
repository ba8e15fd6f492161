/*
 * Shows the feed screen, paging feed items from FeedApi through FeedPaginator into the inherited
 * adapter, and offers a floating button that opens NovoPostActivity to write a post. It also puts
 * a notification bell with a count badge in the options menu. onCreate builds both API services
 * from one Retrofit instance. onResume registers a receiver for the local "novaNotificacao"
 * broadcast and schedules a count fetch, and onPause undoes both. A changed count updates the
 * badge and shakes the bell, while a click on the bell opens the notification center.
 */
package br.com.bravefen.govern.abuse

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.support.design.widget.AppBarLayout
import android.support.design.widget.Snackbar
import android.support.v4.content.LocalBroadcastManager
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import br.com.bravefen.govern.R
import br.com.bravefen.govern.activity.CentralNotificacaoActivity
import br.com.bravefen.govern.activity.NovoPostActivity
import br.com.bravefen.govern.adapter.base.PagedAdapter
import br.com.bravefen.govern.adapter.base.PagedLoader
import br.com.bravefen.govern.network.NetworkProvider
import br.com.bravefen.govern.network.Result
import br.com.bravefen.govern.network.enqueueWithResult
import br.com.bravefen.govern.politico.EmptyFeedItem
import br.com.bravefen.govern.politico.FeedItem
import br.com.bravefen.govern.politico.Post
import br.com.bravefen.govern.service.FeedApi
import br.com.bravefen.govern.service.NotificationApi
import retrofit2.Call

class FeedFragment : BaseFeedFragment() {

    /**
     * Both services are created in onCreate, so touching them earlier throws because they are
     * lateinit.
     */
    private lateinit var feedService: FeedApi
    private lateinit var notificacaoService: NotificationApi
    /**
     * Assigned in bindViews from the menu's action view once the options menu is created.
     */
    private lateinit var notificationIcon: ImageView
    private lateinit var notificationBadge: TextView
    /**
     * Last count shown on the badge; fetchNotificationCount compares against it to skip repeat
     * updates.
     */
    private var notificationCount = 0
    /**
     * Runs the delayed fetch from onResume; onPause clears all of its pending callbacks.
     */
    private val handler = Handler()

    private lateinit var messageReceiver: BroadcastReceiver
    /**
     * Each call builds a new receiver object, so the unregister in onPause targets the one from
     * the latest resume.
     */
    private fun registerReceiver() {
        // Handler for the "novaNotificacao" local broadcast
        messageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Vibrate a bit
                val v = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // The as? cast gives null when the service is not a Vibrator, and the 100 ms buzz
                // is then skipped.
                v?.vibrate(100)

                // Update badge
                fetchNotificationCount()
            }
        }

        // Register for local broadcasts
        LocalBroadcastManager.getInstance(context!!)
                .registerReceiver(messageReceiver, IntentFilter("novaNotificacao"))
    }

    private fun fetchNotificationCount() {
        // Only a changed count does anything; for example, receiving 3 while 3 is shown leaves the
        // badge alone and does not animate.
        notificacaoService.getPendingNotificationCount().enqueueWithResult { result ->
            when (result) {
                is Result.Success -> {
                    if (notificationCount != result.body) {
                        updateBadge(result.body)

                        if (isAdded) {
                            animateNotificationIcon()
                        }
                    }
                }
                is Result.Failure -> result.logError()
            }
        }
    }

    private fun openNotificationCenter() {
        val intent = Intent(context, CentralNotificacaoActivity::class.java)
        startActivity(intent)
    }

    private fun animateNotificationIcon() {
        // A zero count means the badge is hidden, so the bell is not shaken.
        if (notificationCount == 0) {
            return
        }

        // Pivot at the top centre makes the icon swing like a hanging bell.
        notificationIcon.pivotX = notificationIcon.width / 2f
        notificationIcon.pivotY = 0f
        val rotationDown = ObjectAnimator.ofFloat(notificationIcon, View.ROTATION, -20f).setDuration(100)
        val rotationShake = ObjectAnimator.ofFloat(notificationIcon, View.ROTATION, 20f).apply {
            duration = 200
            repeatCount = 2
            repeatMode = ValueAnimator.REVERSE
        }
        val rotationUp = ObjectAnimator.ofFloat(notificationIcon, View.ROTATION, 0f).setDuration(100)

        // Timeline: 100 ms to -20°, then -20°→20°→-20°→20° over 600 ms (200 ms plus two reversed
        // repeats), then 100 ms back to 0°, 800 ms in all.
        val animation = AnimatorSet().apply {
            playSequentially(rotationDown, rotationShake, rotationUp)
        }

        animation.start()
    }
    private fun bindViews(view: View) {
        // The listener is on the whole action view, so the badge area opens the center too.
        view.setOnClickListener {
            openNotificationCenter()
        }

        notificationIcon = view.findViewById(R.id.iconeNotificacoes) as ImageView
        notificationBadge = view.findViewById(R.id.badgeNotificacoes) as TextView
    }

    private fun updateBadge(count: Int) {
        notificationCount = count

        // A non-zero count also expands the host activity's app bar so the bell is in view.
        if (count == 0) {
            notificationBadge.visibility = View.GONE
        } else {
            // For example, 150 shows "99+" and 42 shows "42".
            notificationBadge.text = if (count > 99) "99+" else count.toString()
            notificationBadge.visibility = View.VISIBLE

            (activity?.findViewById(R.id.appbar) as? AppBarLayout)?.setExpanded(true)
        }
    }

    // fab
    override fun getFabIcon() = R.drawable.ic_create_white

    override fun onFabClick() {
        startActivityForResult(Intent(context, NovoPostActivity::class.java), getRequestCode())
    }

    override fun hasFab() = true

    /**
     * On RESULT_OK, no data means the feed reloads, while a returned Post is put on top without a
     * reload; both cases scroll to the top. Other request codes go to the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            getRequestCode() -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (data == null) {
                        feedLoader.refresh()
                    } else {
                        val post = data.getSerializableExtra(NovoPostActivity.postExtraKey) as Post
                        feedAdapter.prependItems(listOf(post))
                    }

                    feedRecyclerView.scrollToPosition(0)
                }
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun createLoader(): PagedLoader<FeedItem> = FeedPaginator()

    /**
     * The menu item's action view is swapped for a custom layout before its views are bound.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_feed, menu)
        val menuItem = menu.findItem(R.id.notificacoes)
        menuItem.setActionView(R.layout.menu_notificacoes)
        val view = menuItem.actionView
        bindViews(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val retrofit = NetworkProvider.instance.createRetrofit(context, httpClient)
        feedService = retrofit.create(FeedApi::class.java)
        notificacaoService = retrofit.create(NotificationApi::class.java)
        // Needed for onCreateOptionsMenu to be called, which binds the bell views.
        setHasOptionsMenu(true)
    }


    override fun onResume() {
        super.onResume()
        // Registered on every resume, since onPause unregisters it.
        registerReceiver()

        // The first count fetch runs 500 ms after resuming.
        handler.postDelayed({
            fetchNotificationCount()
        }, 500)
    }

    override fun onPause() {
        // Drops a fetch still waiting from onResume so it does not run while paused.
        handler.removeCallbacksAndMessages(null)

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(messageReceiver)

        super.onPause()
    }

    /**
     * Connects the paged loading to this fragment's spinner, retry snackbar and adapter.
     */
    inner class FeedPaginator : PagedLoader<FeedItem>() {

        override fun fetchPage(until: Long?): Call<List<FeedItem>> = feedService.getFeed(until)

        override fun getAdapter(): PagedAdapter<FeedItem, *> = feedAdapter

        /**
         * On a failed load the spinner stops and an indefinite snackbar offers a retry; nothing is
         * shown if the view is gone.
         */
        override fun post(retryCallback: () -> Unit) {
            refreshLayout?.isRefreshing = false

            view?.let { view ->
                retrySnackbar = Snackbar.make(view, getString(R.string.erro_mural), Snackbar.LENGTH_INDEFINITE).apply {
                    setAction(R.string.tentar_novamente, RetryListener(retryCallback))
                    show()
                }
            }
        }

        override fun onRefresh() {
            refreshLayout?.isRefreshing = true
        }

        /**
         * A successful page dismisses any retry snackbar left from an earlier failure.
         */
        override fun onPageLoaded() {
            retrySnackbar?.dismiss()
            refreshLayout?.isRefreshing = false
        }

        override fun onEmpty() {
            // Mostra um posto Vazio
            val emptyFeedItem = EmptyFeedItem()
            // A placeholder item is appended so the list shows an empty-feed entry.
            feedAdapter.appendItems(listOf(emptyFeedItem))
        }

        private inner class RetryListener(private val retryCallback: () -> Unit) : View.OnClickListener {

            override fun onClick(v: View) {
                retryCallback()
            }
        }
    }

    companion object {

        /**
         * Shared by all instances; both startActivityForResult and onActivityResult read it, so
         * they match.
         */
        private var requestCode = 2

        private fun getRequestCode(): Int {
            return requestCode
        }
    }
}
