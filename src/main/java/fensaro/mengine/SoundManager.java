package fensaro.mengine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 *  SoundManager is a class to wrap some sound and to make some abstraction layer to different audio playback mechanisms.
 */
public final class SoundManager
{
    public static boolean enabled = false;

    /**
     * currentSlot is the last slot given to play; playingSlot is the last one started, or -1 if
     * none.
     */
    private static int currentSlot = -1;
    private static int playingSlot = -1;
    /**
     * -1 means allocate has not run yet; findFreeSlot then finds no slot, so register returns -1.
     */
    private static int capacity = -1;
    private static long playStartTime = 0;
    
    /**
     * Parallel arrays, all indexed by the slot number that register returns.
     */
    private static Object[] players = null;
    private static String[] names = null;
    private static int[] loopCounts = null;
    private static int[] types = null;
    private static boolean[] looping = null;
    private static int[] durations = null;
    
    public static void stopExpired()
    {
        long current;

        if (players == null)
            return; // No allocation

        if (durations == null)
            return; // Internal error

        if (playingSlot == -1)
            return; // Nothing is playing

        if (playingSlot >= durations.length)
            return; // Internal errror
        
        if (types[playingSlot] != 0)
            return; // Only handle MIDI here
        
        if (!enabled)
            return; // Sound is disabled

        // A duration of 0 or less means the sound runs to its natural end.
        if (playingSlot < 0 || durations[playingSlot] <= 0)
            return; // Nothing is playing or duration is not provided

        Player player = (Player) players[playingSlot];
        
        try
        {
            if (player.getState() !=  Player.STARTED)
            {
                return; //Nothing is playing
            }
            
            current = System.currentTimeMillis();
            // Durations are in milliseconds from the start of play; a 3000 ms sound started at
            // 10000 is stopped on the first call after 13000.
            if (current > playStartTime + durations[playingSlot])
            {
                player.stop();
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static void enable()
    {
        enabled = true;
    }
    
    public static void disable()
    {
        enabled = false;
    }
    
    /**
     * Only the first call sizes the arrays; later calls are ignored whatever count they pass.
     */
    public static void allocate(int count)
    {
        if (capacity == -1)
        {
            playingSlot = -1;
            capacity = count;
            players = new Object[count];
            names = new String[count];
            loopCounts = new int[count];
            types = new int[count];
            looping = new boolean[count];
            durations = new int[count];
        }
    }
    
    /**
     * An unknown soundType returns -1 and records nothing; types 2 and 4 only reserve a slot and
     * never create a player.
     */
    public static int register(String src, int soundType, int loops, int duration, boolean looping)
    {
        int ret = -1;
        
        if (soundType == 0)
        {
            ret = loadMidi(src, findFreeSlot());
        }
        else if (soundType == 2)
        {
            ret = reserveMmfSlot(src);
        }
        else if (soundType == 4)
        {
            ret = reserveMidiSlot(src);
        }
        else if (soundType == 7)
        {
            ret = loadWav(src, findFreeSlot());
        }
        
        // Metadata is stored even if loading failed, so play can retry the load later from
        // names[ret].
        if (ret != -1)
        {
            names[ret] = src;
            types[ret] = soundType;
            loopCounts[ret] = loops;
            SoundManager.looping[ret] = looping;
            durations[ret] = duration;
        }
        
        return ret;
    }

    /**
     * Loads the resource into slot found: a free slot on register, or the sound's own slot when
     * play loads it again.
     */
    private static int loadMidi(String resource, int found)
    {
        String filename;
        InputStream is;
    
        filename = resource + ".mid";
        
        is = null;
    
        if ((found == -1) || (players[found] != null))
            return found;
    
        try
        {
            is = filename.getClass().getResourceAsStream(filename);
            Player p = Manager.createPlayer(is, "audio/midi");
            // Realizing and prefetching here means the first play does not pay the loading cost.
            p.realize();
            p.prefetch();
            is.close();
            players[found] = p;
        }
        catch (IOException e)
        {
        }
        catch (MediaException me)
        {
        }
    
        return found;
    }

    /* Reserves a slot for an MMF sound without loading it. */
    private static int reserveMmfSlot(String filename)
    {
        int found = -1;
        
        found = findFreeSlot();
    
        return found;
    }

    /* Reserves a slot for a MIDI sound without loading it. */
    private static int reserveMidiSlot(String filename)
    {
        int found = -1;
        
        found = findFreeSlot();
    
        return found;
    }

    /* WAV loading, into slot found as for loadMidi. */
    private static int loadWav(String filename, int found)
    {
        InputStream is;
        String loc;
        
        loc = filename + ".wav";
        
        is = null;
        
        if ((found == -1) || (players[found] != null))
            return found;
    
        try
        {
            is = loc.getClass().getResourceAsStream(loc);
            // Unlike MIDI, a WAV player is left unrealized here; playWav realizes and prefetches
            // it on each play.
            Player w = Manager.createPlayer(is, "audio/x-wav");
            players[found] = w;
        }
        catch (IOException e)
        {
        }
        catch (MediaException me)
        {
        }
    
        return found;
    }

    /**
     * Returns the first slot that no sound is registered in, or -1 if all slots are used. A slot
     * that was only reserved, or whose load failed, stays its sound's.
     *
     * @return int
     */
    private static int findFreeSlot()
    {
        int ret;
        
        ret = -1;
        
        for (int i = 0; i < capacity; i++)
        {
            if (players[i] == null && names[i] == null)
            {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * slot must be a value returned by register; play before allocate dereferences null arrays.
     */
    public static boolean play(int slot, int loopMode)
    {
        if (!enabled)
            return false;
        
        // Recorded even when the type cannot be played.
        currentSlot = slot;
        
        if (types[slot] == 0)
        {
            return playMidi(slot, loopMode);
        }
        else if (types[slot] == 1)
        {
            return playType1();
        }
        else if (types[slot] == 3)
        {
            return playType3();
        }
        else if (types[slot] == 2)
        {
            return playType2();
        }
        else if (types[slot] == 4)
        {
            return playType4();

        }
        else if (types[slot] == 6)
        {
            return playType6();
        }
        else if (types[slot] == 7)
        {
            return playWav(slot, loopMode);
        }
        else
        {
            return false;
        }
    }
    
    private static boolean playMidi(int slot, int loopMode)
    {
        // A slot whose load failed, whose player was dropped after an error, or whose player closed
        // itself at the end of its media, is reloaded on demand.
        if (players[slot] != null && ((Player) players[slot]).getState() == Player.CLOSED)
            players[slot] = null;
        if (players[slot] == null)
            loadMidi(names[slot], slot);
        Player player = (Player) players[slot];
    
        if (!enabled || (player == null))
            return false;

        // loopMode 1 leaves a sound that is already running alone instead of restarting it.
        if (slot == playingSlot && loopMode == 1 && player.getState() == Player.STARTED)
        { // Already playing this sound
            return false;
        }
        // Only one sound plays at a time; the previous one is stopped before this one starts.
        stopSlot(playingSlot);

        try
        {
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCounts[slot]);
            // Rewinds so a replay always starts from the beginning.
            player.setMediaTime(0);
            player.start();
            playingSlot = slot;
            // Start time that stopExpired measures the duration from.
            playStartTime = System.currentTimeMillis();
            return true;
        }
        catch (MediaException me)
        {
            // Drops the player so the next play loads it afresh from the resource.
            players[slot] = null;
            return false;
        }
    }

    /* Unsupported sound type */
    private static boolean playType1()
    {
        return false;
    }
    
    /* Unsupported sound type */
    private static boolean playType6()
    {
        return false;
    }

    /* Unsupported sound type */
    private static boolean playType3()
    {
        return false;
    }

    /* MMF playback, not supported */
    private static boolean playType2()
    {
        return false;
    }

    /* Unsupported sound type */
    private static boolean playType4()
    {
        return false;
    }
    
    /* WAV playback. */
    private static boolean playWav(int slot, int loopMode)
    {
        if (players[slot] == null)
            loadWav(names[slot], slot);
        Player player = (Player) players[slot];
    
        if (!enabled || (player == null))
            return false;
        
        // Same rule as playMidi: loopMode 1 does not restart a running sound.
        if (slot == playingSlot && loopMode == 1 && player.getState() == Player.STARTED)
        { // Already playing this sound
            return false;
        }
        stopSlot(playingSlot);

        try
        {
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCounts[slot]);
            player.setMediaTime(0);
            player.start();
            playingSlot = slot;
            playStartTime = System.currentTimeMillis();
            return true;
        }
        catch (MediaException me)
        {
            players[slot] = null;
            return false;
        }
    }
    
    private static boolean stopSlot(int slot)
    {
        //the stop mechanics is based on stopping the specified slot no matter if it is currently playing or not

        if (slot == -1)
        {
            // -1 means nothing has been started yet.
            return false; 
        }
        
        if (types[slot] == 0)
        {
            return stopMidi(slot);
        }
        else if (types[slot] == 1)
        {
            return stopType1();
        }
        else if (types[slot] == 3)
        {
            return stopType3();
        }
        else if (types[slot] == 2)
        {
            return stopType2();
        }
        else if (types[slot] == 4)
        {
            return stopType4();
        }
        else if (types[slot] == 6)
        {
            return stopType6();
        }
        else if (types[slot] == 7)
        {
            return stopWav(slot);
        }
        else
        {
            return false;
        }
    }

    /**
     * Stops the sound that was started last.
     */
    public static void stopCurrent()
    {
        // playingSlot is left unchanged; the stopped player fails the STARTED check in
        // stopExpired.
        stopSlot(playingSlot);
    }
    
    private static boolean stopMidi(int slot)
    {
        Player p;
    
        p = (Player) players[slot];
        
        if (p != null)
        {
            try
            {
                if (p.getState() == Player.STARTED)
                {
                     p.stop();
                }
                // Returns true even if the player was not running.
                return true;
            }
            catch (MediaException me)
            {
                return false;
            }
        }
        
        return false;
    }

    /* Unsupported sound type */
    private static boolean stopType1()
    {
        return false;
    }

    /* Unsupported sound type */
    private static boolean stopType6()
    {
        return false;
    }

    /* Unsupported sound type */
    private static boolean stopType3()
    {
        return false;
    }

    /* Unsupported sound type */
    private static boolean stopType2()
    {
        return false;
    }

    /* Unsupported sound type */
    private static boolean stopType4()
    {
        return false;
    }

    /* Stop WAV playback */
    private static boolean stopWav(int slot)
    {
        Player p;
    
        p = (Player) players[slot];
        
        if (p != null)
        {
            try
            {
                if (p.getState() == Player.STARTED)
                {
                     p.stop();
                }
                return true;
            }
            catch (MediaException me)
            {
                return false;
            }
        }
        
        return false;
    }
}
