package com.zallatro.whicart.controllers

open class BaseController {

    /**
     * Code passed to listeners by [notifyAllListeners] with no code argument
     */
    val CODE_DEFAULT = 0
    /**
     * Kept in insertion order. addListener holds each listener at most once, compared with equals.
     */
    protected val listeners = ArrayList<Listener>()

    open interface Listener {
        /**
         * Will be called when using [notifyAllListeners]
         * @param sender object that calls [notifyAllListeners]
         */
        fun dataChanged(sender: BaseController, code: Int)

    }

    /**
     * Add listener to the [listeners], unless it is already there
     *
     * @param silent if false, [dataChanged(CODE_DEFAULT)][Listener.dataChanged] is called on the added listener
     *
     * @see [removeListener]
     */
    fun addListener(listener: Listener, silent: Boolean) {
        // A listener that is already present gets no initial dataChanged call, even when silent is
        // false.
        val check = listeners.firstOrNull { it == listener }
        if (check != null) return
        listeners.add(listener)
        if (!silent) listener.dataChanged(this, CODE_DEFAULT)
    }

    /**
     * Remove the [listener] from this [listeners]
     *
     * @see [addListener]
     */
    fun removeListener(listener: Listener) {
        // Matches are gathered first so listeners is not modified while it is being iterated.
        val temp = mutableListOf<Listener>()
        for (l in listeners) {
            if (l == listener) {
                temp.add(l)
            }
        }
        for (t in temp) {
            listeners.remove(t)
        }
    }

    /**
     * Remove all listeners with the same class as [obj] from this [listeners]
     */
    fun removeListenerWithType(obj: Any) {
        val temp = mutableListOf<Listener>()
        for (l in listeners) {
            // Compares exact runtime classes, so listeners of subclasses of obj's class are kept.
            if (l::class == obj::class) {
                temp.add(l)
            }
        }
        for (t in temp) {
            listeners.remove(t)
        }
    }

    /**
     * Notify all listeners that the data has been changed, through
     * [dataChanged][Listener.dataChanged] with [CODE_DEFAULT]
     *
     * @see [notifyAllListeners]
     * @see [Listener.dataChanged]
     */
    open fun notifyAllListeners() {
        notifyAllListeners(CODE_DEFAULT)
    }

    /**
     * Notify all listeners that the data has been changed, through
     * [dataChanged][Listener.dataChanged]([code])
     *
     * @param code to indicate what changed the data, as it may come from different tasks
     *
     * @see [notifyAllListeners]
     * @see [Listener.dataChanged]
     */
    open fun notifyAllListeners(code: Int) {
        // Listeners are called in the order they were added, over a copy, so one may add or remove
        // listeners from inside dataChanged.
        for (l in listeners.toList()) {
            l.dataChanged(this, code)
        }
    }

    interface TaskListener {
        fun onStarted()
        fun onSuccess()
        fun onFailed()
    }
}
