/*
 * A keyboard panel that splits its width between a list of quick replies, loaded page by page, and
 * a narrower list of reply types that filters it. Both lists use ItemsAdapter, which reports row
 * taps and the binding of its last row to a delegate. The replies delegate turns last-row binding
 * into the next page request and sends tapped text out through listener. The types delegate
 * restarts paging for the chosen type. Nothing is built until init runs, and all network
 * subscriptions share one CompositeDisposable that is cleared on detach.
 */
package co.obrivel.android.tokotalk.keyboard.quickreply

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.MainActivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class QuickReplyView: LinearLayout {
  
  interface QuickReplyViewInterface {
    fun sendText(text: String)
  }
  
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
  
  var listener: QuickReplyViewInterface? = null
  private var typesRecycler: RecyclerView? = null
  private var typesAdapter: ItemsAdapter? = null
  private var repliesRecycler: RecyclerView? = null
  private var repliesAdapter: ItemsAdapter? = null
  private var disposable: CompositeDisposable = CompositeDisposable()
  /**
   * Null means no filter; otherwise getFAQs sends it with a "type:" prefix.
   */
  var type: String? = null
  var page: Int = 0
  /**
   * Also serves as an in-flight guard: getFAQs sets it before requesting, so repeated last-row
   * binds do not start duplicate requests.
   */
  var isLast: Boolean = false
  
  fun init(height: Int) {
    this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
    this.orientation = HORIZONTAL
    
    // recycler section
    this.repliesAdapter = ItemsAdapter(context)
    this.repliesRecycler = RecyclerView(this.context).apply {
      // Weights 2 and 1 give replies two thirds of the width and types one third.
      layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f)
    }
    this.repliesRecycler?.layoutManager = LinearLayoutManager(this.context)
    this.addView(this.repliesRecycler)
    this.repliesRecycler?.adapter = this.repliesAdapter
    this.repliesAdapter?.delegate = object: ItemsAdapter.ItemsAdapterDelegate {
      override fun onLast() {
        getFAQs()
      }
  
      override fun onClick(adapter: ItemsAdapter, text: String, position: Int) {
        listener?.sendText(text)
      }
    }
    
    this.getFAQs()
    
    // types section
    this.typesAdapter = ItemsAdapter(context)
    this.typesRecycler = RecyclerView(this.context).apply {
      layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
    }
    this.typesRecycler?.layoutManager = LinearLayoutManager(this.context)
    this.addView(this.typesRecycler)
    this.typesRecycler?.adapter = this.typesAdapter
    this.typesAdapter?.delegate = object: ItemsAdapter.ItemsAdapterDelegate {
      override fun onLast() {
  
      }
  
      override fun onClick(adapter: ItemsAdapter, text: String, position: Int) {
        // getTypes builds the list as "All", then the fetched types, then "+ Add", so the first
        // and last positions are not real types.
        if (position == adapter.getItemCount() - 1) { // last position: + Add
          context.startActivity(MainActivity.newIntent(context, "quick-replies")
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else {
          // Position 0 is "All", so the filter is cleared.
          type = if (position == 0) null else text
          // Dropping a request still in flight and clearing the list, page and isLast together
          // restarts paging from the first page for the new type.
          disposable.clear()
          repliesAdapter?.items = mutableListOf()
          isLast = false
          page = 0
          getFAQs()
        }
      }
    }
    
    this.getTypes()
  }
  
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // clear() disposes pending requests but leaves the container usable, so requests can be added
    // again after reattachment.
    this.disposable.clear()
  }
  
  private fun getFAQs() {
    if (isLast) return
    // Set before the request so that a concurrent onLast returns early; the callbacks then decide
    // the real value.
    isLast = true
    val type = if (this.type != null) "type:" + this.type!! else null
    disposable.add(App.dataManager.getFAQs(page, type).subscribe(Consumer { response ->
      repliesAdapter?.items?.addAll(response.data!!.map { it.text ?: "" })
      repliesAdapter?.notifyDataSetChanged()
      this.page += 1
      // With total 25 and pages of 10, sizes go 10, 20, 25, and paging stops after the third
      // response.
      this.isLast = (repliesAdapter?.items?.size ?: 0) >= response.total
    }, Consumer {t ->
      this.isLast = false
    }))
  }
  
  private fun getTypes() {
    // Failures are ignored, so the types list stays empty.
    disposable.add(App.dataManager.getFAQTypes().subscribe(Consumer { response ->
      typesAdapter?.items = response.map { it.type }.toMutableList()
      typesAdapter?.items?.add(0, "All")
      typesAdapter?.items?.add("+ Add")
      typesAdapter?.notifyDataSetChanged()
    }, Consumer {t ->
      
    }))
  }
  
  class ItemsAdapter(
      internal var context: Context
  ) : RecyclerView.Adapter<QuickReplyViewHolder>() {
    
    interface ItemsAdapterDelegate {
      fun onLast()
      fun onClick(adapter: ItemsAdapter, text: String, position: Int)
    }
  
    var items: MutableList<String> = mutableListOf()
    var delegate: ItemsAdapterDelegate? = null
    
    override fun onBindViewHolder(holder: QuickReplyViewHolder?, position: Int) {
      holder?.textView?.text = items[position]
      holder?.textView?.setOnClickListener {
        // Uses the position captured at bind time, which stays valid because both item lists are
        // replaced or grown only alongside notifyDataSetChanged.
        delegate?.onClick(this, items[position], position)
      }
      
      // Binding the last row, whether by scrolling or by a full rebind, asks the delegate for more
      // data.
      if (position == this.itemCount - 1) {
        delegate?.onLast()
      }
    }
  
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): QuickReplyViewHolder {
      return QuickReplyViewHolder.create(parent!!)
    }
  
    override fun getItemCount(): Int {
      return this.items.size
    }
  }
}
