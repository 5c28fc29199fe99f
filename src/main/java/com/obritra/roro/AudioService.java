/*
 * Keeps in a static field the playlist PlaylistManager last loaded or expanded; each call simply
 * replaces it.
 */
package com.obritra.roro;

/**
 * A stand-in for the app's player service, which is not part of this code. It only keeps the
 * playlist it was last told of, as the one to play.
 */
class AudioService
{
	static Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist)
	{
		AudioService.playlist=playlist;
	}

	static void onPlaylistExpanded(Playlist playlist)
	{
		AudioService.playlist=playlist;
	}
}
