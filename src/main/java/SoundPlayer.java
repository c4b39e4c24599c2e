/*
 * Plays MIDI tracks from resources by index through the Mobile Media API. play closes any earlier
 * player through stopAll before it makes a new one, so the static player holds at most one at a
 * time. stop only halts it, release deallocates it, and stopAll closes and forgets it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI music through the Mobile Media API. One player sounds at a time; muted keeps play silent.
 * A phone or machine without sound only prints the failure, and the game runs on.
 */
public final class SoundPlayer {
	public static boolean muted;
	public static Player player;
	private String[] tracks;

	public SoundPlayer(String[] tracks) {
		this.tracks = tracks;
	}

	/** Plays track index; loops -1 repeats it until stopped. */
	public void play(int index, int loops) {
		// Muting only blocks new tracks; a track already sounding goes on until stop or stopAll.
		if (muted) {
			return;
		}
		try {
			stopAll();
			player = Manager.createPlayer(getClass().getResourceAsStream(tracks[index]), "audio/midi");
			player.realize();
			// A loop count of -1 makes the player repeat without end.
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {
		if (player != null) {
			player.deallocate();
		}
	}

	/** Stops and closes whatever is playing. */
	public static void stopAll() {
		// close ends the player and frees it for good; clearing the field lets the next play start
		// fresh.
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
