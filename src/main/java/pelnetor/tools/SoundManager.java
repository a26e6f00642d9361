/*
 * Plays sound resources through MIDP media Players cached in a static Hashtable by resource name.
 * On first use, play creates a player through loadPlayer, which realizes and prefetches it. play
 * then starts the player unless sound is muted or the player is already running. Sound starts
 * muted, so nothing plays until setMuted(false). Muting stops every player, and releaseAll stops,
 * frees and drops them all.
 */
package pelnetor.tools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import pelnetor.io.ResourceStore;

public final class SoundManager{
  private static boolean muted=true;
  private static Hashtable players=new Hashtable();

  public static final void releaseAll(){
    stopAll();
    for(Enumeration e=players.elements();e.hasMoreElements();){
      Player p;
      (p=(Player)e.nextElement()).deallocate();
      p.close();
    }
    players=new Hashtable();
    System.gc();
  }
  public static final void playOnce(String resourceName,String type){
    play(resourceName,type,false);
  }

  public static final void play(String resourceName,String type,boolean loop){
    if(muted){
      return;
    }
    loadPlayer(resourceName,type);
    Player player=(Player)players.get(resourceName);
    if(player==null||player.getState()==Player.CLOSED){
      return;
    }
    // A running player is left alone, so repeated calls for a looping sound do not restart it.
    if(player.getState()==Player.STARTED){
      return;
    }
    // A loop count of -1 repeats indefinitely, while 1 plays once.
    player.setLoopCount(loop?-1:1);
    try{
      player.start();
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  public static final void stopAll(){
    try{
      for(Enumeration e=players.elements();e.hasMoreElements();){
        Player p;
        // Closed players are skipped because stop on a closed Player throws; any exception still
        // ends the loop silently.
        if((p=(Player)e.nextElement()).getState()!=Player.CLOSED){
          p.stop();
          System.gc();
        }
      }
    }catch(Exception e){
    }
  }


  /** 
   * If set to true, throw a mute and sound will never play. If set to false, will allow sounds to be played.
   */
  public static final void setMuted(boolean muted){
    if(SoundManager.muted==muted){
      return;
    }
    SoundManager.muted=muted;
    if(SoundManager.muted==true){
      stopAll();
    }
  }

  /**
   * 
   * 								  PRIVATE
   * 
   */

  private static void loadPlayer(String resourceName,String type){
    Player player;
    // A player is created only once per resource name; later calls reuse the cached one.
    if((player=(Player)players.get(resourceName))==null){
      ByteArrayInputStream in=null;
      try{
        // A leading slash is added to the resource path; the stream is closed in finally after the
        // player is built.
        in=new ByteArrayInputStream(ResourceStore.loadBytes("/"+resourceName,false));
        player=Manager.createPlayer(in,type);
        players.put(resourceName,player);
      }catch(Exception e){
        e.printStackTrace();
      }finally{
        try{
          if(in!=null)
            in.close();
        }catch(IOException ioe){
          ioe.printStackTrace();
        }
      }
    }
    try{
      // realize returns at once on an already realized or prefetched player, so calling it on each
      // play costs little; prefetch runs only from REALIZED.
      player.realize();
      if(player.getState()==Player.REALIZED){
        player.prefetch();
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

}
