package im.grouvi.app.core

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subjects.Subject
import java.io.File
import java.io.IOException

/** The downloads of media originals running now, one per URL. */
object DownloaderPool {
    private val downloaders = HashMap<String, Downloader>()
    private val client by lazy { OkHttpClient() }

    @Synchronized fun getDownloader(url: String): Downloader? = downloaders[url]

    /** Downloads url to path in the background, unless that download already runs. */
    @Synchronized fun startDownloader(url: String, path: String): Downloader = downloaders[url] ?: Downloader(client.newCall(Request.Builder().url(url).build()), File(path)).also {
        downloaders[url] = it
        it.subject.subscribe({}, { _ -> remove(url) }, { remove(url) })
        Schedulers.io().createWorker().schedule { it.run() }
    }

    @Synchronized private fun remove(url: String) = downloaders.remove(url)
}

/** One download: its progress from 0 to 1 on subject, which then completes, or fails (IOException when cancelled or offline). */
class Downloader(private val call: Call, private val file: File) {
    val subject: Subject<Float, Float> = BehaviorSubject.create<Float>().toSerialized()

    fun cancel() = call.cancel()

    internal fun run() = try {
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
            val body = response.body()!!
            val part = File(file.path + ".part").apply { parentFile?.mkdirs() }
            var read = 0L
            part.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer).takeIf { it >= 0 } ?: break
                        out.write(buffer, 0, n)
                        read += n
                        if (body.contentLength() > 0) subject.onNext(read.toFloat() / body.contentLength())
                    }
                }
            }
            if (!part.renameTo(file)) throw IOException("Can't write $file")
        }
        subject.onCompleted()
    } catch (e: Exception) {
        subject.onError(e)
    }
}

/** The uploads of local media files running now, by path; each new one is announced on uploaderSubject (the chat's sending adds them). */
object UploaderPool {
    val uploaders = HashMap<String, Uploader>()
    val uploaderSubject: Subject<Uploader, Uploader> = PublishSubject.create()

    fun getUploader(path: String) = uploaders[path]
}

class Uploader(val path: String) {
    val progressSubject: Subject<Float, Float> = BehaviorSubject.create()
}

/** The conversions of local videos before upload running now, by path; each new one is announced on converterSubject. */
object ConverterPool {
    val converters = HashMap<String, VideoConverter>()
    val converterSubject: Subject<VideoConverter, VideoConverter> = PublishSubject.create()

    fun getConverter(path: String) = converters[path]
}

class VideoConverter(val path: String) {
    val progressSubject: Subject<Float, Float> = BehaviorSubject.create()
}
