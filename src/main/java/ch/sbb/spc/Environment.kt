package ch.sbb.spc

/**
 * The stage whose hosts the clients talk to.
 */
enum class Environment {
    DEVELOPMENT, INTEGRATION, PRODUCTION
}
