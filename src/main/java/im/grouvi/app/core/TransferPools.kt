package im.grouvi.app.core

import im.grouvi.app.backend.ApiClient
import okhttp3.Call
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import rx.subjects.PublishSubject
import rx.subjects.Subject
import java.io.File
import java.io.IOException
import java.io.InputStream

/** Copies input to write, reporting the share of total copied so far after each piece (when total is known). */
private fun copyCounting(input: InputStream, write: (ByteArray, Int, Int) -> Unit, total: Long, progress: (Float) -> Unit) {
    val buffer = ByteArray(8192)
    var done = 0L
    while (true) {
        val n = input.read(buffer).takeIf { it >= 0 } ?: break
        write(buffer, 0, n)
        done += n
        if (total > 0) progress(done.toFloat() / total)
    }
}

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
            part.outputStream().use { out ->
                body.byteStream().use { input -> copyCounting(input, out::write, body.contentLength(), subject::onNext) }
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
    val uploaderSubject: Subject<Uploader, Uploader> = PublishSubject.create<Uploader>().toSerialized()

    @Synchronized fun getUploader(path: String) = uploaders[path]

    /** Uploads the file at path to the server as name (progress on its Uploader); emits the URL it is served at. */
    fun upload(path: String, name: String): Observable<String> = Observable.defer {
        val uploader = Uploader(path)
        synchronized(this) { uploaders[path] = uploader }
        uploaderSubject.onNext(uploader)
        ApiClient.service.uploadFile(name, uploader.body()).map { it.url }
            .doOnCompleted { uploader.progressSubject.onCompleted() }
            .doOnError { uploader.progressSubject.onError(it) }
            .doOnTerminate { synchronized(this) { uploaders.remove(path) } }
    }
}

/** One upload: its progress from 0 to 1 on progressSubject, which then completes, or fails. */
class Uploader(val path: String) {
    val progressSubject: Subject<Float, Float> = BehaviorSubject.create<Float>().toSerialized()

    /** The file's bytes, counted as the request sends them. */
    internal fun body() = object : RequestBody() {
        private val file = File(path)
        override fun contentType() = MediaType.parse("application/octet-stream")
        override fun contentLength() = file.length()
        override fun writeTo(sink: BufferedSink) {
            file.inputStream().use { input -> copyCounting(input, { b, off, n -> sink.write(b, off, n) }, file.length(), progressSubject::onNext) }
        }
    }
}

/** The conversions of local videos before upload running now, by path; each new one is announced on converterSubject. */
object ConverterPool {
    val converters = HashMap<String, VideoConverter>()
    val converterSubject: Subject<VideoConverter, VideoConverter> = PublishSubject.create<VideoConverter>().toSerialized()

    @Synchronized fun getConverter(path: String) = converters[path]

    /** Converts the video at source into path (progress on its VideoConverter); completes when path holds it. */
    fun convert(source: String, path: String): Observable<Float> = Observable.defer {
        val converter = VideoConverter(path)
        synchronized(this) { converters[path] = converter }
        converterSubject.onNext(converter)
        converter.run(source)
        converter.progressSubject.doOnTerminate { synchronized(this) { converters.remove(path) } }
    }
}

/**
 * Stand-in: no served package converts video, so this converter hands the source file on unchanged,
 * copying it to path with its progress from 0 to 1 on progressSubject, which then completes (or fails).
 */
class VideoConverter(val path: String) {
    val progressSubject: Subject<Float, Float> = BehaviorSubject.create<Float>().toSerialized()

    internal fun run(source: String) = try {
        val from = File(source)
        val part = File("$path.part").apply { parentFile?.mkdirs() }
        from.inputStream().use { input -> part.outputStream().use { out -> copyCounting(input, out::write, from.length(), progressSubject::onNext) } }
        if (!part.renameTo(File(path))) throw IOException("Can't write $path")
        progressSubject.onCompleted()
    } catch (e: Exception) {
        progressSubject.onError(e)
    }
}
