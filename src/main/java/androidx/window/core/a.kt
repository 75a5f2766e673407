package androidx.window.core

/**
 * A specification that is valid so far and keeps returning itself until a check in the chain
 * of calls fails.
 *
 * A [FailedSpecification] is returned instead if any of the predicates fail.
 */
private class a<T : Any>(
    val value: T,
    val tag: String,
    val verificationMode: SpecificationComputer.VerificationMode,
    val logger: Logger
) : SpecificationComputer<T>() {

    /**
     * Every check so far has passed, so the value is returned unchanged.
     */
    override fun compute(): T {
        return value
    }

    /**
     * Returning this keeps the chain going; the first failing check switches it to
     * FailedSpecification.
     */
    override fun require(message: String, condition: (T) -> Boolean): SpecificationComputer<T> {
        return if (!condition(value)) {
            FailedSpecification(value, tag, message, logger, verificationMode)
        } else {
            this
        }
    }
}
