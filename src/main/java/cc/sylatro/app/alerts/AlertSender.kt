package cc.sylatro.app.alerts

/** Delivers one rendered alert mail; [AlertRelay] is the sender the dispatcher is given. */
interface AlertSender {
    /**
     * SENT: delivered. REJECTED: the relay refused this mail for good. RETRY: try again later.
     * GONE: the relay no longer has the address. FAILED: no answer could be had at all.
     */
    enum class Result { SENT, REJECTED, RETRY, GONE, FAILED }

    fun send(message: AlertMessage): Result
}
