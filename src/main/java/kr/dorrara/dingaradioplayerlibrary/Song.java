/*
 * Turns a channel's current_play map into a fixed song: createSong reads current_song through
 * StringUtil.getInt, so a missing or non-numeric id becomes -1, and both names through
 * nullToBlank, so a missing name becomes empty text.
 */
package kr.dorrara.dingaradioplayerlibrary;

import java.util.HashMap;

import kr.dorrara.dingaradioplayerlibrary.player.StringUtil;

/**
 * A song of the channel's current_play: current_song, current_song_name, current_artist_name.
 */
public class Song {
	private int songId;
	private String songName;
	private String artistName;

	private Song(int songId, String songName, String artistName) {
		this.songId = songId;
		this.songName = songName;
		this.artistName = artistName;
	}

	/** A null map gives null. */
	public static Song createSong(HashMap<String, Object> currSongInfo) {
		if (currSongInfo == null)
			return null;
		// For example, {current_song: "101"} alone gives id 101 and two empty names; the private
		// constructor leaves this factory as the only way in.
		return new Song(StringUtil.getInt(currSongInfo.get("current_song"), -1),
				StringUtil.nullToBlank(currSongInfo.get("current_song_name")),
				StringUtil.nullToBlank(currSongInfo.get("current_artist_name")));
	}

	public int getSongId() {
		return songId;
	}
	public String getSongName() {
		return songName;
	}
	public String getArtistName() {
		return artistName;
	}
}
