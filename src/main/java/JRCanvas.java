/*
 * Runs a full-screen Nokia game canvas at a fixed 640x320. The constructor loads sounds, images
 * and the saved record, and after start a background thread repaints about every 45 ms. paint
 * shows the board with its text effects, the menu or the score board, as chosen by the static
 * showMenu and showScores flags, and pointerPressed routes touches the same way. The player name,
 * scores and game state persist in record 1 of the "bzoid" record store: saveState writes them and
 * loadState reads them back in the same field order. Static helpers measure and draw bitmap-font
 * text cut from glyph strips.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class JRCanvas extends FullCanvas implements Runnable {  
	/**
	 * run keeps looping only while the thread running it is this one; the field is volatile so the
	 * loop thread sees the null that stop writes.
	 */
	private volatile Thread peliThread = null;
	
	EliminateGame eliminateGame = null;
		
	public boolean isPaused = false;
	
	public  GameMenu menu = null;
   
	public static final boolean DEMO =  false;
	/**
	 * Pixel size of one board cell; Kivi paints squares of SSIZE-1 pixels, offset by BOFFX and
	 * BOFFY.
	 */
	public static final int SSIZE = 40;
	public static final int BOFFX = 143;
	public static final int BOFFY = 19;
	public static ScoreBoard scoreBoard = null;
    public static boolean showMenu = false;    
    public static boolean showScores = false;
    
    static String playerName = null;
    
    static int demoTime = 10000;
    static int gType = 2;
    /**
     * 1-based places set by tarkHsij, or -1 when the score beats no counted entry.
     */
    static int hsijGlobal=-1;
    static int hsijLocal=-1;
    static int bestMove=0;
    
    
    public static Image kivet=null;
    
    public static Image gfxKeyPad = null;
    
    public static Image gfxLogo = null;
    
    static Image gfxFont[] = null;
    
    public static int rscreenw = 0;
    public static int rscreenh = 0;
     
    public static int SCREENW = 0;
    public static int SCREENH = 0;
    
    public static int difficulty = 0;
    
    public static boolean rep =  true;
 
    /**
     * Glyph widths in pixels, one row per font, indexed as laskeLev maps characters: A to Z at
     * 0-25, digits at 26-35, '!' at 36 and '+' at 37. Each foffs entry is the previous offset plus
     * the previous width, e.g. font 0: 0+27=27, then 27+28=55.
     */
    public static int[][] fwids =
    {
        {27,28,26,28,28,27,28,31,20,27,31,21,37,32,28,28,29,28,28,26,29,26,
         38,28,26,25,26,20,25,26,28,27,25,27,28,26,20 },
        
        {9,9,9,9,9,9,9,9,8,9,9,9,12,9,9,9,9,9,9,8,9,9,12,9,10,9,9,4,9,9,9,9,9,9,9,9,4,7},
        
        {13,13,13,13,12,12,13,13,9,10,14,11,17,13,13,12,13,13,12,13,13,13,18,12,13,
         12,13,11,13,13,14,13,13,12,13,13,9 }
            
    };
    
    // x offsets of each glyph inside the font images
    public static int [][] foffs=
    {
        // pk
        {0,27,55,81,109,137,164,192,223,243,270,301,322,359,391,419,447,476,504,532,558,587,613,651,679, 705,730,756,776,801,827,855,882,907,934,962,988  },
        // mini
        {0,9,18,27,36,45,54,63,72,80,89,98,107,119,128,137,146,155,164,173,181,190,199,211,220,230,239,248,252,261,270,279,288,297,306,315,324,328  },
        // pk musta
         {0,13,26,39,52,64,76,89,102,111,121,135,146,163,176,189,201,214,227,239,252,265,278,296,308,321,333,346,357,370,383,397,410,423,435,448,461  }
                
    };
    

    
    static TextEffects textSprites = null;
    
    static int screenw = 0;
    static int screenh = 0;

    public static int cont=0;
  
    public static Image tausta = null;

    static int ccount = 10+2;
    static int rcount = 7;
        
    static Random luku = null;
   
    /**
     * The position of a file in this list is the index passed to playSnd.
     */
    private static final String[] sndFiles = {
	"vaihto.wav",
	 "lblow.wav",
	 "click.wav",             
	 "mechanical_1.wav" 
      	 
    };
    
    private static Sound[] clips = null;

    /**
     * Stops the clip and plays it once from the start, so a repeated call cuts off the previous
     * playback. Indices past the four files and clips that failed to load are ignored.
     */
    public static void playSnd(int snd) {
	if(snd >= sndFiles.length) return;
	if(clips[snd] != null) clips[snd].stop();
	if(clips[snd] != null) clips[snd].play(1);
    }
    
    /**
     * Copies a bundled resource into memory one byte at a time. A missing resource
     * (getResourceAsStream gives null) or a read error is caught, and the method returns null.
     */
    public byte[] readDataFromJar(String name) {
	byte[] res = null;
	InputStream in = null;

	try {
	    in =  this.getClass().getResourceAsStream(name);	
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
	    for(int ret=in.read();ret>=0;ret=in.read()) bout.write(ret);

	    res = bout.toByteArray();

	} catch (Exception e) { System.out.println("lataus - " + e + " -"); }
	finally { if(in != null) try{in.close();}catch(Exception e){} }

	return res;
    }

    /**
     * Builds one Sound per file in sndFiles order and leaves a null slot where the resource could
     * not be read.
     */
    public void loadClips() {
	clips = new Sound[sndFiles.length];
	
	int i = 0;
         	
	for(i=0;i<sndFiles.length;i++) {
	    byte[] bytes = readDataFromJar(sndFiles[i]);	
	    
	    if(bytes != null) clips[i] = new Sound(bytes,5);
	}	
    }
         
    public BzoidMIDlet parent = null;
    
    
    public JRCanvas(BzoidMIDlet aparent) {
    	    	
	parent = aparent;
	
	loadClips();
	
	playerName = new String("NO NAME");
	
      // All image loads and the screen-size setup share one try, so a failure skips every later
      // assignment in it, including SCREENW and SCREENH.
      try {      
        tausta = Image.createImage("/ruutu.png");        
        gfxKeyPad = Image.createImage("/keypad.png");
         
        gfxFont = new Image[3];
      
        
        gfxFont[0] = Image.createImage("/fontti.png");
        
        gfxFont[1] = Image.createImage("/fontti2.png");       
        
        gfxFont[2] = Image.createImage("/fontti3.png");
        
        gfxLogo = Image.createImage("/logo.png");
        
        setFullScreenMode(true);
        
        rscreenw = 640;
        rscreenh = 320;
        
        screenw = rscreenw;
        screenh = rscreenh;
               
        
		luku=new Random();
	                
     SCREENW=screenw;
     SCREENH=screenh;
     
     kivet=Image.createImage("/kivet.png");

     } catch (Exception e) {
        System.out.println("e :"+e);
     }

     // Created after the images and before loadState, which fills it.
     scoreBoard = new ScoreBoard(this);
     
     textSprites = new TextEffects();        
     cont=0;
     // Must run after scoreBoard exists, because loadState fills it and may restore a game into
     // eliminateGame.
     loadState();
       
     // Built after loadState so that cont and gType reflect the saved record.
     menu = new GameMenu(2 + cont * 2, cont, gType,this);
    
    	   showMenu = true;
    
	teeKuva();
	
	// Display time grows by 40 per recorded launch and is capped at 900. For example, kaynnLkm 5
	// gives 350, and kaynnLkm 20 gives 950, which is cut to 900.
	naytaAika = 150 + kaynnLkm * 40;
	
	if(naytaAika > 30 * 30) naytaAika = 30 * 30;
    }
           
    /**
     * Starts a new game at the given level. It keeps difficulty and gType equal, resets the text
     * effects and redraws the cached board image.
     */
    public void initGame(int diffc) {
        difficulty = diffc;
        gType=diffc;
        eliminateGame = new EliminateGame();
        eliminateGame.initGame(diffc);
        textSprites = new TextEffects();	
        teeKuva();
    }    
        
    /**
     * Finds the 1-based place this score would take in the current game type's local and global
     * top ten. The loop runs from slot 9 down to 0, so the last hit is the lowest index whose
     * score pist beats. For example, local scores 100, 80, 60 with pist 70 give hsijLocal 3.
     * Global slots with score 0 are not counted.
     */
    public static void tarkHsij(int pist)
    {
        hsijLocal = -1;
        hsijGlobal = -1;
   
        for(int i = 9; i >= 0; i--)
        {            
            if(pist > scoreBoard.localScore[gType][i].score) hsijLocal = i + 1;
            if(pist > scoreBoard.globalScore[gType][i].score) if(scoreBoard.globalScore[gType][i].score > 0) hsijGlobal = i + 1;
        }
        
        
    }
    
       
    public void paint(Graphics g2)
    {      
        // Screen shake: the frame is offset by shake, then its size drops by one and its sign
        // flips. A start value of 3 draws at offsets 3, -2 and 1, then stops at 0.
        if(shake != 0) {
       		g2.translate(shake,0);
       		if(shake < 0) {
               		shake++;
               		shake = -shake;
       		} else {
               		shake--;	
               		shake = -shake;
       		}       
 	}
        
	if(!showMenu && !showScores){
		if(eliminateGame != null) { eliminateGame.paint(g2); }
        
        if(textSprites.getEffects().size() > 0)
        {
            textSprites.paint(g2);
        }
               
        // Game over returns to the menu with cont cleared, so the next saveState stores no game.
        if(eliminateGame.peliohi)
        {    
        	cont = 0;
               	showMenu = true;
		teeKuva();
 		menu = new GameMenu(2, 0, gType, this);
        }
	}
       

       // Menu and scores are drawn last so they cover the board.
       if(showMenu && menu != null)
       {
           menu.paint(g2);
       }
       if(showScores)
       {
           scoreBoard.paint(g2);
       }
       
    }
    
    int heiluri = 0;
    boolean hsnt = true;
    
    /**
     * Width in pixels of the text in font fnt. A space counts as glyph 0's width, and fonts 0 and
     * 2 overlap each glyph by 2 px. For example, "AB" is 9+9=18 in font 1 and 27-2+28-2=51 in font
     * 0.
     */
    public static int laskeLev(String teksti, int fnt)
    {
        int offf = 0;
    	
    	int indx = 0;
            
        char[] merkit = teksti.toCharArray();  
        
        for(int i = 0; i < teksti.length(); i++){
                               
            if(merkit[i] == ' ')
            {
            	offf = offf + fwids[fnt][0];
            }
            else
            {
                if(merkit[i]>='A' && merkit[i]<='Z') indx=merkit[i]-'A'; else
		if(merkit[i]>='0' && merkit[i]<='9') indx=26+merkit[i]-'0';
		else if(merkit[i]=='!')indx=36;
		else if(merkit[i]=='+')indx=37;
                
		offf = offf + (fwids[fnt][indx]);
                if(fnt == 0 || fnt == 2) offf = offf - 2;
            }                                 
    	}
		
	return offf;
    }
        
    /**
     * Draws text with the same spacing as laskeLev. Each glyph is drawn by clipping to its cell
     * (38, 11 or 19 px high, by font) and drawing the whole font strip shifted left by the glyph's
     * foffs entry, so only that glyph shows.
     */
    public static void drawString2 (Graphics g, String teksti, int x, int y, int fnt) {
   	int offf = 0;
    	
    	int indx = 0;
    	
    	int fnth = 0;

        if(fnt == 0) fnth = 38;
        else if(fnt == 1) fnth = 11;    	
	else fnth = 19;
            
        char[] merkit = teksti.toCharArray();  
        
        for(int i = 0; i < teksti.length(); i++){
                               
            if(merkit[i] == ' ')
            {
            	offf = offf + fwids[fnt][0];
            }
            else
            {
                if(merkit[i]>='A' && merkit[i]<='Z') indx=merkit[i]-'A'; else
		if(merkit[i]>='0' && merkit[i]<='9') indx=26+merkit[i]-'0';
		else if(merkit[i]=='!')indx=36;
		else if(merkit[i]=='+')indx=37;
                
	                if(indx < 0 || indx >= 38) continue;
        	        // Font 1 glyphs get a black backing box that starts one pixel up and to the
        	        // left.
        	        if(fnt == 1) {
	                	g.setColor(0,0,0);
		       		g.setClip(x+offf-1,y-1,fwids[fnt][indx]+1,fnth);
		       		g.fillRect(x+offf-1,y-1,fwids[fnt][indx]+1,fnth);
         	       	}
			
			g.setClip(x+offf,y,fwids[fnt][indx],fnth);         
                	g.drawImage(gfxFont[fnt],x+offf-foffs[fnt][indx],y,Graphics.TOP|Graphics.LEFT);
        	        offf = offf + (fwids[fnt][indx]);
	                if(fnt == 0 || fnt == 2) offf = offf - 2;   
            }                                 
    }

}
    
    
     
    /**
     * Sets the pause flag when the canvas leaves the screen; nothing in this method clears it.
     */
    public void hideNotify()
    {
        isPaused = true;
    }
    
    /**
     * Renders black, then the background, then the current board into a fresh 640x320 offscreen
     * image held in tummaKuva.
     */
    public void teeKuva() {
	tummaKuva = Image.createImage(640,320);
	Graphics g2 = tummaKuva.getGraphics();

	g2.setColor(0,0,0);
	g2.setClip(0,0,640,320);
	g2.fillRect(0,0,640,320);
        
        
        g2.drawImage(tausta,0,0,Graphics.TOP|Graphics.LEFT);
        
        if(eliminateGame != null) eliminateGame.paint(g2);        
    }
    
    /**
     * Replacing peliThread makes any earlier loop thread fail its identity check and exit.
     */
    public synchronized void start() {
    	peliThread = new Thread (this);
        peliThread.start();                        
    }    
    
    
    /**
     * run exits after its current tick, once it sees the null.
     */
    public synchronized void stop() {
        	
    	peliThread = null;
    }              
      
    static Image tummaKuva = null;
    int tmpNaytaAikaSec = -1;
    int naytaAikaSec = 0;
    static int naytaAika = 0;
    static int shake = 0;
   
    static int kaynnLkm = 0;
    
    private static final int MILLIS_PER_TICK = 45;
    
  	  /**
  	   * Frame loop: each tick repaints, then waits out the rest of the 45 ms budget, so a 10 ms
  	   * tick waits 35 ms. A tick that overruns only yields. An interrupt ends the loop.
  	   */
  	  public void run() {
  		Thread currentThread = Thread.currentThread();
        try
        {
            while (currentThread == peliThread) {
		long startTime = System.currentTimeMillis();
                
                if(naytaAika > 0) naytaAika = -1;
                if(naytaAika > 0) {
			naytaAikaSec = naytaAika / 30;
			naytaAika--;
			if(tmpNaytaAikaSec != naytaAikaSec) repaint();
                } else {
			repaint();
		}
         
               	long timeTaken = System.currentTimeMillis() - startTime;
                if( timeTaken < MILLIS_PER_TICK) {
		    // wait needs the monitor of this. stop does not notify, so the exit can take up to one
		    // tick.
		    synchronized (this) {
                        wait(MILLIS_PER_TICK - timeTaken);
            		}
            } else {
                    
		    Thread.yield();
            }
            }
  
        } catch (InterruptedException e) {
            
        }
    }
        
    /**
     * Record layout: player name, score board data, cont, gType, launch count, then the game
     * itself only when cont is 1. loadState reads the fields in exactly this order, so both
     * methods must change together.
     */
    public void saveState() {
         DataOutputStream dos = null; 
	 RecordStore store = null;
         
         try
         {
             store = RecordStore.openRecordStore( "bzoid", true );
             
             ByteArrayOutputStream buf = new ByteArrayOutputStream();
             dos = new DataOutputStream( buf);
        
             dos.writeUTF(playerName);
             scoreBoard.saveState(dos);
             dos.writeInt(cont);
	     // gType is taken from difficulty before it is written, so the two stay equal.
	     gType = difficulty;
             dos.writeInt(gType);
             dos.writeInt(kaynnLkm); 
             if(cont == 1) {
		     eliminateGame.saveGame(dos);
             }                  
             dos.close();
             
             byte[] data = buf.toByteArray();

	     // An empty store (next ID 1) gets record 1 added; otherwise record 1 is overwritten, so
	     // only that one record is used.
	     if(store.getNextRecordID() == 1) store.addRecord(data, 0, data.length);
    	     else store.setRecord(1, data, 0, data.length);
  
             
              store.closeRecordStore();
         } 
         
         catch( Exception e)
         {
	     
         }
         
          
    }
    
    /**
     * Returns 1 when there is no record or reading fails, and 0 after a full load.
     */
    public int loadState() {

        RecordStore store = null;
        
        DataInputStream dis = null; 
	
        try 
         {
                 
             store = RecordStore.openRecordStore( "bzoid", true);
             
    	     // No saved data yet, so the defaults are kept.
    	     if(store.getNextRecordID() == 1) {
		    store.closeRecordStore();
                    return 1;
             }
             
             byte[] data = store.getRecord( 1 );                                          
             dis = new DataInputStream( new ByteArrayInputStream(data));
                          
             playerName = dis.readUTF();         
             scoreBoard.loadState(dis);             
             cont = dis.readInt();
             gType = dis.readInt();
             difficulty = gType;
	     kaynnLkm = dis.readInt();
	     // Counts launches; the next saveState writes the incremented value back.
	     kaynnLkm++;

   	     // A game object must exist before loadGame can fill it; when there is no game to
   	     // continue, this call gives a fresh one.
   	     initGame(gType); 
 	     
             if(cont == 1) {
		     eliminateGame.loadGame(dis);
		     teeKuva();
             }
             
             dis.close();
             dis = null;
                    
             store.closeRecordStore();
             store = null;
         } 
              catch(Exception exception) 
         { gType = 1;
              if(store != null) try{store.closeRecordStore();}catch(Exception e){}
              initGame(gType);      
             cont = 0;
             return 1;
         }
         
         return 0;
    }
    
    public void pointerPressed(int x, int y) {
	// Touches are ignored while the display timer is running.
	if(naytaAika > 0) return;
        if(showMenu) {
        	menu.pointerPressed(x,y);
		return;
	}
            
        if(showScores)
        {
            scoreBoard.pointerPressed(x, y);            
	    return;
        }
        
        // A touch left of the board near the bottom edge opens the menu and pauses the game.
        if(x<BOFFX && y > 290) {
            playSnd(5);
            teeKuva();
 		
            menu = new GameMenu(2 + cont * 2, cont, gType, this);
            showMenu = true;
            isPaused = true;	
	    return;
	}

	eliminateGame.pointerPressed(x, y);
    }        
   
}
