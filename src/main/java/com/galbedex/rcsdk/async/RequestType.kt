/*
 * Three request kinds that RequestKey carries as its requestType.
 */
package com.galbedex.rcsdk.async

enum class RequestType {
    GET,
    SET,
    ACTION
}
