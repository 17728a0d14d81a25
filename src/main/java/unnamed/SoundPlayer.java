/*
 * Plays AMR tracks through up to four MIDP Players, of which loadPlayers fills slots 0 and 3. The
 * static currentTrack records the one track that is meant to be playing. playTrack loads on first
 * use, stops the previous track, rewinds the new one and starts it. stopTrack stops and
 * deallocates a track, and releasePlayers closes every slot.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer {

	private static int currentTrack = -1;

	private Player[] players;
	private boolean muted;
	private boolean loaded;

	public SoundPlayer()
	{
		players = new Player[4];

		muted = false;
		loaded = false;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void loadPlayers()
	{
		InputStream io = null;
		try
		{
			io = getClass().getResourceAsStream( "/kisslow.amr" );
			players[0] = Manager.createPlayer( io, "audio/amr" );
			io = null;

			io = getClass().getResourceAsStream( "/Music_short.amr" );
			players[3] = Manager.createPlayer( io, "audio/amr" );
			io = null;
		}
		catch (IOException ioe)
		{
			io = null;
		}
		catch (MediaException me)
		{
			io = null;
		}
		finally
		{
			io = null;
		}
		

		// Set even when loading failed, so loading is not tried again; empty slots stay null and
		// playTrack skips them.
		loaded = true;
	}

	public void releasePlayers()
	{
			for ( int i = 3; i >= 0; i-- )
			{
				if ( players[i] != null )
				{
					players[i].close();
					players[i] = null;
				}
			}

			loaded = false;
			currentTrack = -1;
	}

	public void playTrack( int trackNum )
	{
		if ( !SaveManager.stateData.tutorialsEnabled )
			return;

		if ( !loaded )
			loadPlayers();

		// A slot the host could not create (createPlayer may return null or throw) stays silent.
		if ( players[trackNum] == null )
			return;

		// If the current track is still started, replaying it does nothing; if it has ended, it
		// starts again without a rewind.
		if ( trackNum == currentTrack )
		{
			if ( players[currentTrack].getState() == Player.STARTED )
				return;
		}
		else
		{
			// The new track is rewound only when some other track was current.
			if( currentTrack != -1 )
			{
				stopTrack( currentTrack );

				try
				{
					players[trackNum].prefetch();
					players[trackNum].setMediaTime( 0 );
				}
				catch (Exception Re)
				{
				}
			}
		}

		try
		{
			currentTrack = trackNum;
			players[currentTrack].start();
		}
		catch (Exception Re)
		{
			// A failed start clears currentTrack through stopTrack.
			stopTrack( currentTrack );
		}
	}

	// True while the track is still playing.
	public boolean isPlaying( int trackNum )
	{
		return players[trackNum] != null && players[trackNum].getState() == Player.STARTED;
	}

	public void stopTrack( int trackNum )
	{
		if ( players[trackNum] != null )
		{
			try
			{
				players[trackNum].stop();
				players[trackNum].deallocate();
			}
			catch (Exception Re)
			{
			}

			// currentTrack is cleared whichever track was stopped.
			currentTrack = -1;
		}
	}
}
