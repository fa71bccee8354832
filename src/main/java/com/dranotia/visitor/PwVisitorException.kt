/*
 * Exception that carries a message and a status code, which defaults to 0.
 */
package com.dranotia.visitor

class PwVisitorException(message: String, val statusCode: Int = 0) : Exception(message)
