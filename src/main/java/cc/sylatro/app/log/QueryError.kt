/*
 * Declares a plain exception type that carries only a message.
 */
package cc.sylatro.app.log

class QueryError(message: String) : Exception(message)
