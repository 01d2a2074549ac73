/*
 * Stand-in for Media3's media source types (androidx.media3.exoplayer.source), which no registry
 * here serves: the factory hands ExoPlayer its data sources, and each load is described to the
 * AnalyticsListener.
 */
package androidx.media3.exoplayer.source

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource

class DefaultMediaSourceFactory(internal val dataSourceFactory: DefaultDataSource.Factory)

// uri is the URI finally read, after redirects; dataSpec.uri the one asked for.
class LoadEventInfo(val dataSpec: DataSpec, val uri: Uri)

class MediaLoadData
