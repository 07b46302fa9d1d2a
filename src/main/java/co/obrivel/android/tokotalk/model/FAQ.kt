/*
 * Plain holders that ApiService's FAQ list and FAQ type responses are parsed into.
 */
package co.obrivel.android.tokotalk.model

class FAQ(val text: String? = null)

class FAQType(val type: String = "")
