/*
 * Fetches search suggestions for a query on a background thread and passes any non-empty list to
 * the callback on the main thread. fetchSuggestions sends a GET to serverUrl with the device
 * country and the URL-encoded query. It parses the body as a JSON array and takes the strings of
 * its second element. deliverResults drops null or empty results.
 */
package unnamed

import android.os.AsyncTask
import org.apache.http.HttpResponse
import org.apache.http.HttpStatus
import org.apache.http.StatusLine
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils
import org.json.JSONArray
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale

/**
 * 类描述： 通过 json 获取关联数据
 */
class SearchSuggestionTask(private var callback: SuggestionCallback) : AsyncTask<String?, Void?,
        ArrayList<String>?>() {
    interface SuggestionCallback {
        fun onSuggestions(list: ArrayList<String>)
    }

    companion object {
        // The suggestion server's address.
        var serverUrl = "https://www.google.com/complete/search"
    }

    override fun doInBackground(vararg params: String?): ArrayList<String>? {
        return fetchSuggestions(*params)
    }

    override fun onPostExecute(result: ArrayList<String>?) {
        deliverResults(result)
    }

    private fun fetchSuggestions(vararg params: String?): ArrayList<String>? {
        // A task cancelled before it runs returns null, which deliverResults ignores.
        if (isCancelled) return null
        val suggestions: ArrayList<String> = ArrayList()
        var result: String? = null
        val client = DefaultHttpClient()

        try {
            // For example, the query "cat dog" in country US gives
            // serverUrl?hl=US&client=firefox&q=cat+dog.
            val url = String.format("%s?hl=%s&client=firefox&q=%s", serverUrl, Locale.getDefault().country, URLEncoder.encode(params[0], "utf-8"))
            val httpGet = HttpGet(url)
            val response: HttpResponse = client.execute(httpGet)
            val statusLine: StatusLine = response.statusLine
            val statusCode: Int = statusLine.statusCode
            if (statusCode == HttpStatus.SC_OK) {
                result = EntityUtils.toString(response.entity, "UTF-8")
            } else {
                response.entity.content.close()
                // Throwing here jumps to the catch with result still null.
                throw IOException(statusLine.reasonPhrase)
            }
        } catch (ignored: Exception) {
        }
        // Reached after success and failure alike, because the catch swallows every exception.
        client.connectionManager.shutdown()

        if (result != null) {
            try {
                val response = JSONArray(result)
                // Index 1 must hold the suggestion array, e.g. ["cat",["cat food","cats"]] yields
                // cat food and cats. A malformed body leaves the list empty.
                val jsonArray = response.getJSONArray(1)
                val length: Int = jsonArray.length()
                for (i in 0 until length) {
                    suggestions.add(jsonArray.getString(i))
                }
            } catch (ignored: java.lang.Exception) {
            }
        }
        // Network and parse failures return an empty list rather than null.
        return suggestions
    }

    private fun deliverResults(result: java.util.ArrayList<String>?) {
        super.onPostExecute(result)
        result?.apply {
            if (size > 0) {
                callback.onSuggestions(result)
            }
        }
    }
}
