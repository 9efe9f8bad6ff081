package im.grouvi.app.ui.extensions.fresco

import com.facebook.common.executors.UiThreadImmediateExecutorService
import com.facebook.common.internal.Supplier
import com.facebook.datasource.BaseDataSubscriber
import com.facebook.datasource.DataSource

/** One data source for a controller whose image source changes; a failed source is reported to the listener. */
class RetainingDataSourceSupplier<T>(private val listener: Listener) : com.facebook.datasource.RetainingDataSourceSupplier<T>() {
    interface Listener {
        fun onRetainingDataSourceFailure()
    }

    fun setSupplier(supplier: Supplier<DataSource<T>>) = replaceSupplier(Supplier {
        supplier.get().also {
            it.subscribe(object : BaseDataSubscriber<T>() {
                override fun onNewResultImpl(dataSource: DataSource<T>) {}
                override fun onFailureImpl(dataSource: DataSource<T>) = listener.onRetainingDataSourceFailure()
            }, UiThreadImmediateExecutorService.getInstance())
        }
    })
}
