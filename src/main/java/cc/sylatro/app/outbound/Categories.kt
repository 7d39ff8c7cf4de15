/*
 * Defines the string identifiers for the kinds of data an outbound request may carry; Classifier
 * puts them in each Rule's categories list.
 */
package cc.sylatro.app.outbound

/**
 * The fixed privacy categories.
 */
object Categories {
    const val QUESTIONS = "questions"
    const val OWNER_ANSWER = "owner_answer"
    const val AGENT_STATE = "agent_state"
    const val VIDEO = "video"
    const val IMAGE = "image"
    const val AUDIO = "audio"
    const val TEXT = "text"
    /**
     * Coarse location is kept as a separate category from the exact one.
     */
    const val LOCATION_1KM = "location_1km"
    const val LOCATION_EXACT = "location_exact"
    const val BATTERY = "battery_state"
    const val APP_VERSION = "app_version"
    const val DEVICE_INFO = "device_info"
    const val CRASH_REPORT = "crash_report"
    const val INSTALL_ID = "install_id"
    const val PUBLIC_KEY = "public_key"
    const val AUTH_PROOF = "auth_proof"
    const val PUSH_TOKEN = "push_token"
    const val USAGE_COUNTS = "usage_counts"
    const val EMAIL = "email_address"
    const val REPORT_TEXT = "report_text"
    const val REPORT_STATUS = "report_status"
    const val API_RESULT = "api_result"
    const val LOG_ENTRIES = "log_entries"
    const val AGENT_INFO = "agent_info"
    const val ALERT_TEXT = "alert_text"
    const val ENCRYPTED = "encrypted"
    /**
     * Classifier gives this to the speech-model download, while several other rules give an empty
     * category list instead.
     */
    const val NONE = "no_payload"
}
