/*
 * Shows a keyboard panel with a three-column grid of products, loaded page by page from
 * App.dataManager. When no search is set, search and screenshot option cells sit at the top. init
 * fixes the panel height and waits for the first pre-draw to learn the width, then builds the
 * RecyclerView and ItemsAdapter with cells one third of that width. Binding the last cell pages in
 * more products through loadProducts, setting search restarts from page 0, adapter callbacks are
 * forwarded to listener, and a pending load is dropped when the view leaves the window.
 */
package co.obrivel.android.tokotalk.keyboard.products

import android.content.Context
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import co.obrivel.android.tokotalk.App
import co.obrivel.android.tokotalk.R
import co.obrivel.android.tokotalk.model.Product

import io.reactivex.disposables.CompositeDisposable

class ProductsView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface ProductsViewInterface {
        fun captureScreen()
        fun searchProducts()
        fun onProductSelected(product: Product)
    }

    /**
     * This is read only when the recycler is built, as the adapter's first list.
     */
    var products: MutableList<Product>? = null
    /**
     * Next page to request; it is advanced only after a successful load.
     */
    var page: Int = 0
    /**
     * This is also true while a load is in flight, so repeat calls to loadProducts do nothing
     * until that load ends.
     */
    var isLast: Boolean = false

    var listener: ProductsViewInterface? = null

    private var spanCount = 3

    private var disposable = CompositeDisposable()

    /**
     * A new search drops a load in flight and the loaded products, and starts again from page 0.
     */
    var search: List<String>? = null
            set(value) {
                field = value
                disposable.clear()
                page = 0
                isLast = false
                adapter?.products = null
                loadProducts()
            }

    private var adapter: ItemsAdapter? = null

    private var recycler: RecyclerView? = null

    fun init(height: Int) {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        // Width is zero until layout, so the recycler is built on the first pre-draw. Removing the
        // listener first makes this run once.
        viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                viewTreeObserver?.removeOnPreDrawListener(this)
                // A width of 1080 with three spans gives cells 360 pixels wide.
                initRecycler(width / spanCount)
                return true
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unlike dispose, clear drops the pending load but still lets a later search add new ones.
        disposable.clear()
    }

    private fun loadProducts() {
        if (isLast) return
        isLast = true
        // This is the base filter. A search of ["red", "shoe"] makes it
        // "available:1|status:active|name__icontains:red,Or.name__icontains:shoe", while an empty
        // list adds nothing.
        var searchQuery = "available:1|status:active"
        if (search?.isNotEmpty() == true) {
            // Each search term becomes a name filter, OR-ed together
            searchQuery += search?.map { "name__icontains:$it" }?.joinToString(",Or.", prefix = "|")
        }
        // Any non-null search, even an empty one, hides the option cells.
        adapter?.showOptions = search == null
        disposable.add(App.dataManager.getProducts(page, searchQuery)
                .subscribe({
                    // A null list means a fresh start, so the first page replaces it and later
                    // pages are appended.
                    if (adapter?.products == null) {
                        adapter?.products = it.data
                    } else {
                        it.data?.let { adapter?.products?.addAll(it) }
                    }
                    adapter?.notifyDataSetChanged()

                    page++
                    val loadedCount = adapter?.products?.size ?: 0
                    // If a page brings 10 of a total of 25, isLast goes back to false and the next
                    // page may load; once 25 are held, it stays true.
                    isLast = loadedCount >= it.total
                }, {
                    // The next bind of the last item, when it scrolls into view again, retries the
                    // load.
                    isLast = false
                }))
    }

    private fun initRecycler(itemSize: Int) {
        recycler = RecyclerView(context, null, 0)
        recycler?.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)
        val layoutManager = GridLayoutManager(context, spanCount)
        recycler?.layoutManager = layoutManager
        addView(recycler)

        adapter = ItemsAdapter(context, itemSize, products,
                object : ItemsAdapter.ItemAdapterInterface {

                    override fun onLastItem() {
                        loadProducts()
                    }

                    override fun captureScreen() {
                        listener?.captureScreen()
                    }

                    override fun search() {
                        listener?.searchProducts()
                    }

                    override fun onProductSelected(product: Product) {
                        listener?.onProductSelected(product)
                    }
                }
        )
        // The empty-message cell spans all three columns; option and product cells take one each.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                if (adapter?.getItemViewType(position) == ItemsAdapter.ITEM_EMPTY) {
                    return spanCount
                }
                return 1
            }
        }
        // This check is repeated because search may have been set before the adapter existed.
        adapter?.showOptions = search == null
        recycler?.adapter = adapter
    }

    /**
     * Lays out the options first, then the products, or a single empty-message cell when there are
     * none. Product positions are offset by the number of options.
     */
    class ItemsAdapter(
            internal var context: Context,
            internal var itemSize: Int,
            var products: MutableList<Product>? = ArrayList<Product>(),
            internal var adapterListener: ItemAdapterInterface
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The third pair of zeros is a blank cell that completes the first row of three.
         */
        private val defaultOptions =
                listOf(R.string.keyboard_product_search to R.drawable.ic_search_white_24dp,
                        R.string.keyboard_product_search_screenshot to R.drawable.ic_photo_white_24dp,
                        0 to 0)
        var options: List<Pair<Int, Int>> = defaultOptions

        /**
         * True restores defaultOptions and false empties options, so product positions shift by
         * three or by zero.
         */
        var showOptions: Boolean = true
            set(value) {
                options = if (value) defaultOptions else emptyList()
            }

        companion object {
            val ITEM_OPTION = 0
            val ITEM_PRODUCT = 1
            val ITEM_EMPTY = 3
        }

        interface ItemAdapterInterface {
            fun onLastItem()
            fun captureScreen()
            fun search()
            fun onProductSelected(product: Product)
        }

        private fun getProduct(position: Int): Product? {
            // With three options, position 5 maps to products[2].
            return products?.get(position - options.size)
        }

        override fun getItemViewType(position: Int): Int {
            if (position < options.size) {
                return ITEM_OPTION
            }
            // This is reached only for positions past the options, so the empty cell sits right
            // after them.
            if (products.isNullOrEmpty()) {
                return ITEM_EMPTY
            }
            return ITEM_PRODUCT
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == ITEM_OPTION) {
                return OptionsViewHolder.create(parent, itemSize)
            } else if (viewType == ITEM_PRODUCT) {
                return ProductViewHolder.create(parent, itemSize)
            }
            return SimpleTextViewHolder.create(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewType = getItemViewType(position)
            if (viewType == ITEM_PRODUCT) {
                val productHolder = holder as ProductViewHolder
                val product = getProduct(position)
                productHolder.product = product
                productHolder.imageView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        product?.let {
                            adapterListener.onProductSelected(it)
                        }
                    }
                })
            } else if (viewType == ITEM_OPTION) {
                val optionsHolder = holder as OptionsViewHolder
                val option: Pair<Int, Int> = options[position]
                optionsHolder.setOption(option.first, option.second)
                optionsHolder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Positions 0 and 1 match the search and screenshot entries of
                        // defaultOptions; the blank third cell does nothing.
                        when (position) {
                            0 -> {
                                adapterListener.search()
                            }
                            1 -> {
                                adapterListener.captureScreen()
                            }
                        }
                    }
                })
            } else if (viewType == ITEM_EMPTY) {
                (holder as SimpleTextViewHolder).textView?.setText(R.string.keyboard_product_empty)
            }
            // Binding the last cell, whether a product or the empty message, asks for the next
            // page; loadProducts ignores this while isLast holds.
            if (position == itemCount - 1) {
                adapterListener.onLastItem()
            }
        }

        override fun getItemCount(): Int {
            // There is always at least one cell beyond the options: 3 options and no products give
            // 4, and 3 options and 10 products give 13.
            return options.size + Math.max(1, products?.size ?: 0)
        }
    }
}
