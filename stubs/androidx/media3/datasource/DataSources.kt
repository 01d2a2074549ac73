/*
 * Stand-in for Media3's data sources (androidx.media3.datasource), which no registry here serves.
 * They really read what they are given: http(s) through java.net, asset:/// from the app's assets,
 * file: and content: URIs. ExoPlayer (androidx.media3.exoplayer) reads through them.
 */
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL

class DataSpec(val uri: Uri)

interface HttpDataSource {
    class InvalidResponseCodeException(val responseCode: Int, val dataSpec: DataSpec) :
        IOException("Response code: $responseCode")
}

class DefaultHttpDataSource {
    class Factory {
        private var userAgent: String? = null
        private var allowCrossProtocolRedirects = false

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }

        fun setAllowCrossProtocolRedirects(allow: Boolean) = apply { allowCrossProtocolRedirects = allow }

        // Follows redirects itself, so that a switch between http and https obeys the setting
        // above, and leaves load.uri at the URI finally read.
        internal fun read(load: DefaultDataSource.Load): ByteArray {
            repeat(MAX_REDIRECTS + 1) {
                val connection = URL(load.uri.toString()).openConnection() as HttpURLConnection
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.instanceFollowRedirects = false
                userAgent?.let { connection.setRequestProperty("User-Agent", it) }
                try {
                    val code = connection.responseCode
                    val location = connection.getHeaderField("Location")
                    if (code !in 300..399 || location == null) {
                        if (code !in 200..299) {
                            throw HttpDataSource.InvalidResponseCodeException(code, load.dataSpec)
                        }
                        return connection.inputStream.use { it.readBytes() }
                    }
                    val next = Uri.parse(URL(connection.url, location).toString())
                    if (next.scheme != load.uri.scheme && !allowCrossProtocolRedirects) {
                        throw ProtocolException("Disallowed cross-protocol redirect to $next")
                    }
                    load.uri = next
                } finally {
                    connection.disconnect()
                }
            }
            throw ProtocolException("Too many redirects")
        }

        private companion object {
            const val MAX_REDIRECTS = 20
            const val TIMEOUT_MS = 8000
        }
    }
}

class DefaultDataSource {
    // One load: what was asked for and the URI finally read, after any redirects.
    internal class Load(val dataSpec: DataSpec) {
        var uri: Uri = dataSpec.uri
    }

    class Factory(private val context: Context, private val httpDataSourceFactory: DefaultHttpDataSource.Factory) {
        internal fun read(load: Load): ByteArray {
            val uri = load.uri
            return when (uri.scheme) {
                "http", "https" -> httpDataSourceFactory.read(load)
                "asset" -> context.assets.open(uri.path.orEmpty().removePrefix("/")).use { it.readBytes() }
                "content" -> (context.contentResolver.openInputStream(uri)
                    ?: throw FileNotFoundException(uri.toString())).use { it.readBytes() }
                "file", null -> File(uri.path.orEmpty()).readBytes()
                else -> throw IOException("Unsupported URI scheme: ${uri.scheme}")
            }
        }
    }
}
