package co.obrivel.android.tokotalk.model

/**
 * One page of a list; total counts every match, not just this page.
 */
class ListResponse<T>(val data: MutableList<T>? = null, val total: Int = 0)
