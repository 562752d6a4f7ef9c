/*
 * An IOException subtype with no message or cause, named for a room that was not found.
 */
package com.belvetro.dev

import java.io.IOException

class RoomNotFoundException : IOException()
