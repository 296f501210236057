/*
 * Command name plus its string arguments, as CommandCodec carries them.
 */
package com.galbedex.rcsdk.async

class ParsedCommand(val cmd: String, val args: Array<String>)
