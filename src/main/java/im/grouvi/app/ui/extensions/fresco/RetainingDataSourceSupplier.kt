package im.grouvi.app.ui.extensions.fresco

import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.internal.Supplier
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber

/** One data source for a controller whose image source changes; a failed source is reported to the listener. */
class RetainingDataSourceSupplier<T>(private val listener: Listener) : com.facebook.datasource.RetainingDataSourceSupplier<T>() {
    interface Listener {
        fun onRetainingDataSourceFailure()
    }

    // The subscriber only listens: the retaining data source owns and closes the source.
    fun setSupplier(supplier: Supplier<DataSource<T>>) = replaceSupplier(Supplier {
        supplier.get().also {
            it.subscribe(object : DataSubscriber<T> {
                override fun onNewResult(dataSource: DataSource<T>) {}
                override fun onFailure(dataSource: DataSource<T>) = listener.onRetainingDataSourceFailure()
                override fun onCancellation(dataSource: DataSource<T>) {}
                override fun onProgressUpdate(dataSource: DataSource<T>) {}
            }, UiThreadImmediateExecutorService.getInstance())
        }
    })
}
