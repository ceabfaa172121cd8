/*
 * Pairs a request's method string with its path as a data class.
 */
package com.velbevia.mobile.sync

data class DispatchedRequest(val method: String, val path: String)
