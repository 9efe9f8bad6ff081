package im.grouvi.app.viewmodels

abstract class AbstractChannelItemsViewModel : BaseViewModel() {
    enum class Mode { Regular }
}
