package app.bramp.android

/** `contentType` for lazy items that all share one (null) content type. */
internal object HomeTabNoContentType : (Any) -> Any? {
    /**
     * The item is ignored, so any item may reuse another's composition.
     */
    override fun invoke(item: Any): Any? = null
}
