/*
 * An IOException subtype carrying only a message, so IOException handlers also catch it.
 */
package com.belvetro.dev

import java.io.IOException

class VideoRejected(message: String) : IOException(message)
