package cc.sylatro.app.interact

/** An interaction as an agent described it. */
data class Draft(
    val kind: IKind,
    val title: String,
    val text: String?,
    val controls: List<Control>,
    val priority: String,
    val speak: Boolean,
    val expiresInS: Long,
    val imageGalleryId: Long?,
    val imageBase64: String?,
    val html: String?,
    /** The stack this belongs to; null for a standalone. */
    val stack: String? = null,
    /** This card's place in its stack; null for a standalone. */
    val stackIndex: Int? = null,
    val swipe: SwipeAnswer? = null,
    val noTakeover: Boolean = false
)
