// Stand-in for the Spotify App Remote SDK, written here because no registry serves it.
package com.spotify.protocol.types

/** The answer of a call that answers nothing. */
class Empty
