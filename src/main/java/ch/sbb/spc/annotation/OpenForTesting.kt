package ch.sbb.spc.annotation

/**
 * Marks a class that is opened for testing.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
internal annotation class OpenForTesting
