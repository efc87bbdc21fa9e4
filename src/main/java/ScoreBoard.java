/*
 * Keeps local and global high-score tables (three game modes, ten entries each), draws the scores
 * screen, and sends the local table to a high-score server on a background thread. Touches go
 * through pointerPressed, which sets the selection code valittu and calls tmi to act on it. tmi
 * may open the clear-confirm dialog, switch the shown table, or start run, which posts
 * parsittuJono output and fills globalScore through parsiJono. The dialog flags, syncing, valittu
 * and the static rep and dlgTxt fields are shared with paint, which draws only while rep is true
 * and then clears it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public class ScoreBoard implements Runnable {

	private JRCanvas parent=null;
	/**
	 * Indexed [mode][rank], with rank 0 the highest; lisaa keeps each row sorted by descending
	 * score.
	 */
	HSItem localScore[][]=null;
	HSItem globalScore[][]=null;
	/**
	 * Mode shown on screen, 0 to 2; tapping above y=90 cycles it, and it indexes GameMenu.MODE for
	 * the header.
	 */
	int gtype=0;
	    
	private Thread connThread=null;



	/**
	 * Selection code: 2 to 6 match the mitem indexes of the screen buttons, 10 and 11 are YES and
	 * NO in the clear-confirm dialog, and 12 and 13 are the retry and dismiss buttons of the error
	 * dialog.
	 */
	private int valittu=6;
	/**
	 * 0 shows localScore, 1 shows globalScore.
	 */
	private int showScore=0;
	/**
	 * Indexes 0 and 1 are the dialog buttons and 2 to 6 the screen buttons; for the screen buttons
	 * the index is also the valittu code that selects them.
	 */
	MItem mitem[]=null;
	/**
	 * Direction of the bobbing of the selected item: its yadd steps up while this is 1 and down
	 * while 0, turning at +3 and -3.
	 */
	int shake=0;
	int yadd=0;

	/**
	 * Anchor for the dialog hit areas in pointerPressed and the dialog cursor positions in paint.
	 */
	static final int dlgx=70;
	static final int dlgy=70;


	public ScoreBoard(JRCanvas aparent) {
		parent=aparent;
		localScore=new HSItem[3][10];
		globalScore=new HSItem[3][10];
		mitem=new MItem[7];
		mitem[0]=new MItem(200,dlgy+90,new String("YES"));
		mitem[1]=new MItem(300,dlgy+90,new String("NO"));

		mitem[5]=new MItem(190,282,new String("SEND"));
		mitem[4]=new MItem(470,282,new String("CLEAR"));
		mitem[3]=new MItem(190,260,new String("LOCAL"));
		mitem[2]=new MItem(470,260,new String("GLOBAL"));
		mitem[6]=new MItem(331,287,new String("BACK"));

		shake=0;

		// default highscores
		for(int i=0;i<10;i++) {
			// Mode 2 starts at 1000 and falls by 100 per rank with level 0; global rows start as
			// EMPTY with score 0.
			localScore[2][i]=new HSItem("DEMOSCORE", 1000-100*i,0); 
			globalScore[2][i]=new HSItem("EMPTY",0,0);
		}
		
		for(int i=0;i<10;i++) {
			// Modes 1 and 0 start at 2000 and fall by 200, with level 6-i/2, so rank 3 holds 1400
			// at level 5.
			localScore[1][i]=new HSItem("DEMOSCORE", 2000-200*i,6-i/2); 
			globalScore[1][i]=new HSItem("EMPTY",0,0);
		}

		for(int i=0;i<10;i++) {
			localScore[0][i]=new HSItem("DEMOSCORE", 2000-200*i,6-i/2); 
			globalScore[0][i]=new HSItem("EMPTY",0,0);
		}
		
		
	}


	boolean errorDlg=false;
	boolean ynDlg=false;
	boolean syncing=false;
	/**
	 * Redraw request: input, tmi and the end of run set it, and paint clears it after drawing.
	 */
	static boolean rep=true;
	
	/**
	 * Dialog lines drawn by paint while a dialog is open; run also writes its progress messages
	 * here.
	 */
	static String dlgTxt1=null;
	static String dlgTxt2=null;
	static String dlgTxt3=null;



	/**
	 * Serializes the ten local entries of one mode as name|score|level|chkSum groups joined by '|'
	 * with no trailing separator, e.g. A|900|3|c|B|800|2|d...; every entry must be non-null.
	 */
	public String parsittuJono(int game) {
		StringBuffer sb=new StringBuffer();

		for(int i=0;i<10;i++) {
			sb.append(localScore[game][i].name);
			sb.append('|');
			sb.append(""+localScore[game][i].score);
			sb.append('|');
			sb.append(""+ localScore[game][i].level);
			sb.append('|');
			sb.append(""+localScore[game][i].chkSum);
			if(i!=9)
				sb.append('|');
		}
		return sb.toString();
	}


	/**
	 * Writes name, score and level for each entry, all local rows first and then all global rows,
	 * mode by mode; chkSum is not written and null entries are skipped.
	 */
	public void saveState(DataOutputStream dos)  throws Exception {
		for(int j=0;j<3;j++) {
			for(int i=0;i<10;i++) {
				if(localScore[j][i]!=null) {
					dos.writeUTF(localScore[j][i].name);
					dos.writeInt(localScore[j][i].score);
					dos.writeInt(localScore[j][i].level);
				}
			}
		}
		for(int j=0;j<3;j++) {
			for(int i=0;i<10;i++) {
				if(globalScore[j][i]!=null) {	
					dos.writeUTF(globalScore[j][i].name);
					dos.writeInt(globalScore[j][i].score);
					dos.writeInt(globalScore[j][i].level);
				}
			}
		}
	}
	
	/**
	 * Reads back the layout saveState writes, expecting exactly 60 records (30 local, then 30
	 * global), and rebuilds entries with the three-argument HSItem constructor.
	 */
	public void loadState(DataInputStream dis)  throws Exception {
		for(int j=0;j<3;j++) {
			for(int i=0;i<10;i++) {
				String tmpName=dis.readUTF();
				int tmpScore=dis.readInt();
				int tmpLevel=dis.readInt();				
				localScore[j][i]=new HSItem(tmpName,tmpScore,tmpLevel);
			}
		}
		for(int j=0;j<3;j++) {
			for(int i=0;i<10;i++) {
				String tmpName=dis.readUTF();
				int tmpScore=dis.readInt();
				int tmpLevel=dis.readInt();				
				globalScore[j][i]=new HSItem(tmpName,tmpScore,tmpLevel);
			}
		}
	}
	


	public int parsiJono(String hsData,int game) throws Exception {
		
		// Parse given high score data, return 0 if any fields were found
		
		if(hsData.length()<=0) throw new InterruptedException("Invalid response");
		if(hsData.startsWith("OK")==false)  throw new InterruptedException("Invalide response");
		
		// after the "OK" prefix, hsData holds groups of 4 tokens (name/score/level/chkSum) separated by '|' marks
		
		String jonot[]=new String[4];
		int offs=0;
		// Scanning starts at index 3, just past OK and the character after it.
		int offs2=3;
		int ind=0;
		int ind2=0;
		boolean ok=false;
			
		do {
			offs=hsData.indexOf("|",offs2);
			if(offs>0) {
				ok=true;
				// Each '|' closes one token, which is stored in slot ind%4 of the current group.
				jonot[(ind%4)]=hsData.substring(offs2,offs);
				ind++;
				// Once the third token of a group (level) is stored, an entry is built from name,
				// score and level; the fourth token only fills jonot[3]. Example: OK|A|500|2|x|
				// yields entry 0 = A, 500, 2. Text after the last '|' is never taken, and at most
				// ten entries are written. A non-numeric score throws NumberFormatException, with
				// earlier entries already replaced.
				if((ind%4)==3 && ind2<globalScore[game].length) {
					globalScore[game][ind2++]=new HSItem(jonot[0],Integer.parseInt(jonot[1]),Integer.parseInt(jonot[2])); 
				}
				offs2=offs+1;
			}
		} while(offs>0);

		if(ok) return 0;
		return -1;
	}
	

	
	/**
	 * Background sync started by tmi: posts the current mode's local table as a form body and
	 * replaces that mode's global table from the reply. Any exception, including a rejected reply
	 * from parsiJono, opens the error dialog.
	 */
	public void run() {
		// gtype is read once, so the request and the parse use the same mode even if the user
		// cycles modes meanwhile.
		int vtaso=gtype;
		HttpConnection c = null;
		InputStream is = null;
		OutputStream os = null;
		

		String geoInfo=System.getProperty("microedition.locale");
		String hsJono=parsittuJono(vtaso);
		
		// request data format:
		//    lc=<locale>&pf=S90<mode>&hsdata=name|score|level|chkSum|... for 10 entries
		
		String sndBuff="lc="+geoInfo+"&pf=S90"+vtaso+"&hsdata="+hsJono;
		
		
		try {
		
			c = (HttpConnection)Connector.open("http://www.highscores.example/checkbz7710"+vtaso+".php");	
			String type="application/x-www-form-urlencoded";	
	
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Length", ""+sndBuff.length());
			c.setRequestProperty("Content-Type", type);
			c.setRequestProperty("Content-Language", "en-US");
			c.setRequestProperty("Accept", "text/html"); 
			c.setRequestProperty("Connection", "close");

			os=c.openOutputStream();

			dlgTxt1=new String("SENDING HIGHSCORES..");
			os.write(sndBuff.getBytes());

			dlgTxt1=new String("RECEIVING HIGHSCORES..");
			// Reading the response code completes the request before the body is read; the code
			// itself is not checked, so only the OK prefix test in parsiJono rejects a reply.
			c.getResponseCode();

			is=c.openInputStream();

			type = c.getType();			
			int len =  (int)c.getLength();	
			
			// With a known length, at most len bytes are read; otherwise the stream is read to its
			// end. Each byte becomes one char.
			if (len > 0) {
				int bytesread = 0 ;
				int ch;
				StringBuffer sb=new StringBuffer();
				while ((bytesread < len) && ((ch = is.read()) != -1)) {
					sb.append((char)ch);
					bytesread++;
				}
				parsiJono(sb.toString(),vtaso);
			} else {
				StringBuffer sb=new StringBuffer();
		        int ch;
		        while ((ch = is.read()) != -1) {
		            sb.append((char)ch);
		        }
				parsiJono(sb.toString(),vtaso);
			}

			
			errorDlg=false;

		}  catch (Exception e) {
			syncing=false;
			dlgTxt1=new String("SYNCHRONIZATION FAILED");
			dlgTxt2=new String("TRY AGAIN");
			errorDlg=true;
			// Preselects the retry button of the error dialog.
			valittu=12; 
		} finally {
			// On both paths rep is set so paint redraws with the SEND label restored, and the
			// streams and connection are closed.
			syncing=false;
			rep=true;
			if(os!=null)
			try{os.close();}catch(Exception e){}
			if(is!=null)
			try{is.close();}catch(Exception e){}	
			if(c!=null)
			try{c.close();}catch(Exception e){}	
		}
	}

	
	/**
	 * Inserts into a mode's sorted local row: the first rank whose score is less than or equal to
	 * the new one takes it, lower entries shift down, and rank 9 is dropped. Ties go above
	 * existing equal scores. Example: with 1000, 900, ..., 100, a score of 650 lands at rank 4
	 * (600 moves to 5, 100 is dropped) and 4 is returned. A score below all ten leaves the row
	 * unchanged and also returns 0.
	 */
	public int lisaa(String name,int score,int level,int gtype) {
		
		for(int i=0;i<10;i++) {
			if(score>=localScore[gtype][i].score) {
				for(int j=9;j>i;j--) {
					localScore[gtype][j]=localScore[gtype][j-1];
				}
				localScore[gtype][i]=new HSItem(name,score,level);
				return i;
			}
		}
		return 0;
	}
		


	public void pointerPressed(int x,int y) {
		rep=true;
		// A tap above y=90 cycles the mode 0, 1, 2, 0 and still goes on to the checks below.
		if(y<90) {
			gtype++;
			if(gtype>2)
				gtype=0;
			
			JRCanvas.playSnd(2);
		}
		for(int i=0;i<mitem.length;i++) {
			// The hit box spans lev/2 on either side of the item's x and 40 pixels below its y.
			// With no dialog open, only items 2 to 6 can be hit; with a dialog open, only items 0
			// and 1, mapped to 10/11 (confirm) or 12/13 (error).
			if(x>mitem[i].x - mitem[i].lev/2 && x<mitem[i].x + mitem[i].lev/2 &&
			   y>mitem[i].y && y<mitem[i].y+40 &&
			   ((ynDlg ==false && errorDlg==false) || i==0 || i==1)   &&
			   (ynDlg==true || errorDlg==true || (i!=0 && i!=1)) 
			  ) {
				valittu=i;
				if(ynDlg==true)
					valittu=i+10;
				if(errorDlg==true)
					valittu=i+12;
				tmi();
			}
		}

		// Fixed dialog button areas relative to dlgx/dlgy: the left one gives YES or retry, the
		// right one NO or dismiss, and each returns after acting.
		if(ynDlg) {
			if(x>dlgx+51 && x<dlgx+82 && y>dlgy+46 && y<dlgy+61) {
				valittu=10;
				tmi();
				return;
			}
			if(x>dlgx+82 && x<dlgx+114 && y>dlgy+46 && y<dlgy+61) {
				valittu=11;
				tmi();
				return;
			}
		}

		if(errorDlg) {
			if(x>dlgx+51 && x<dlgx+82 && y>dlgy+46 && y<dlgy+61) {
				valittu=12;
				tmi();
				return;
			}
			if(x>dlgx+82 && x<dlgx+114 && y>dlgy+46 && y<dlgy+61) {
				valittu=13;
				tmi();
				return;
			}
		}


		// Fixed button rectangles, tested whether or not a dialog is open; the first hit acts and
		// returns.
		if(x>74 && x<130 &&
			 y>211 && y<223) {
			valittu=6;
			tmi();
			return;
		}

		if(x>102 && x<163 &&
			 y>187 && y<205) {
			valittu=5;
			tmi();
			return;
		}

		if(x>41 && x<102 &&
			 y>187 && y<205) {
			valittu=4;
			tmi();
			return;
		}

		if(x>41 && x<102 &&
			 y>171 && y<187) {
			valittu=3;
			tmi();
			return;
		}

		if(x>102 && x<163 &&
			 y>171 && y<187) {
			valittu=2;
			tmi();
			return;
		}



	}


	

	/**
	 * Cursor position chosen in paint for the current selection.
	 */
	public int vx=0;
	public int vy=0;

	/**
	 * Slide offset: positive values grow by 30 per frame until 450 hides the screen, and negative
	 * values shrink toward 0 by 30 per frame.
	 */
	public int moving=0;



	void paint(Graphics g) {
		// Skips the frame unless something requested a redraw through rep.
		if(rep==false) return;
		g.setClip(0,0,JRCanvas.screenw,JRCanvas.screenh);
		g.drawImage(JRCanvas.tummaKuva,0,0,Graphics.TOP|Graphics.LEFT);
		if(showScore==0)
			JRCanvas.drawString2(g,"LOCAL HIGHSCORES",186,10,2);
		else
			JRCanvas.drawString2(g,"GLOBAL HIGHSCORES",186,10,2);
		JRCanvas.drawString2(g,"FOR "+GameMenu.MODE[gtype],380,10,2);

		// Score rows are hidden while a dialog is open; rows are 20 pixels apart, starting at
		// y=50.
		if(errorDlg==false && ynDlg==false) {
			for(int i=0;i<10;i++) {
				if(showScore==0) {
					if(localScore[gtype][i]!=null) {
						JRCanvas.drawString2(g,localScore[gtype][i].name,186,50+i*20,2);
						JRCanvas.drawString2(g,localScore[gtype][i].score+"",477,50+i*20,2);
					}
				} else {
					if(globalScore[gtype][i]!=null) {
						JRCanvas.drawString2(g,globalScore[gtype][i].name,186,50+i*20,2);
						JRCanvas.drawString2(g,globalScore[gtype][i].score+"",477,50+i*20,2);
					}
				}

			}
		}
		if(errorDlg==true || ynDlg==true ) {
		
			if(dlgTxt1!=null)
				JRCanvas.drawString2(g,dlgTxt1,JRCanvas.screenw/2-120,dlgy+41,2);
			if(dlgTxt2!=null)
				JRCanvas.drawString2(g,dlgTxt2,JRCanvas.screenw/2-80,dlgy+61,2);
			// Index of the dialog button to bob; it stays 0 (YES or retry) when valittu holds
			// neither dialog code.
			int origval=0;
			if(ynDlg) {
				if(valittu==10) {
					vx=dlgx+2; vy=dlgy+55;
					origval=0;
				} else if(valittu==11) {
					vx=dlgx+33; vy=dlgy+55;
					origval=1;
				}
			} else if(errorDlg){
				if(valittu==12) {
					vx=dlgx+2; vy=dlgy+55;
					origval=0;
				} else if(valittu==13) {
					vx=dlgx+33; vy=dlgy+55;
					origval=1;
				}			
			}
			for(int i=0;i<2;i++) {
				if(mitem[i]!=null) {
					if(origval==i) {
						if(shake==1) {
							mitem[i].yadd++;
							if(mitem[i].yadd>=3) shake=0;
						} else {
							mitem[i].yadd--;
							if(mitem[i].yadd<=-3) shake=1;
						}
					} else 
						mitem[i].yadd=0;

					JRCanvas.drawString2(g,mitem[i].text,mitem[i].x,mitem[i].y+mitem[i].yadd,2);
				}
				
			}
		} else {
			if(valittu==6) {
				vx=102; vy=219;
			} else if(valittu==5) {
				vx=126; vy=196;
			} else if(valittu==4) {
				vx=76; vy=196;
			} else if(valittu==3) {
				vx=76; vy=180;
			} else if(valittu==2) {
				vx=126; vy=180;
			}
		}
		
		if(syncing==true) {
			mitem[5].text="SENDING";
		} else {
			mitem[5].text="SEND";
		}
		
		// Screen buttons bob the same way, sharing shake with the dialog buttons.
		for(int i=2;i<7;i++) {
			if(mitem[i]!=null) {
				if(valittu==i) {
					if(shake==1) {
						mitem[i].yadd++;
						if(mitem[i].yadd>=3) shake=0;
					} else {
						mitem[i].yadd--;
						if(mitem[i].yadd<=-3) shake=1;
					}
				} else 
					mitem[i].yadd=0;

				JRCanvas.drawString2(g,mitem[i].text,mitem[i].x,mitem[i].y+mitem[i].yadd,2);
			}
			
		}								
		
		
		// The translation is applied after all of this screen's drawing, so it only shifts later
		// drawing with the same Graphics.
		if(moving!=0) {
			g.translate(-moving,-moving);
		}
		
		
		if(moving>0) {
			moving=moving+30;
			// Starting from 30, fourteen frames reach 450.
			if(moving>=450) {
				JRCanvas.showScores=false;
			}
		}

		if(moving<0) {
			moving=moving+30;
			if(moving>0) moving=0;
		}

		// Later frames are skipped until input, tmi or run sets rep again.
		rep=false;
		
	}	
	

					
          


	/**
	 * Acts on valittu: 6 returns to the game menu, 5 or 12 starts a sync unless one is running, 13
	 * closes the error dialog, and 4 opens the clear-confirm dialog with NO preselected. 3 and 2
	 * switch the table, 10 clears the current mode's local row, and 11 cancels. Dialog codes are
	 * reset to 4 or 5, so the cursor returns to the button that opened the dialog.
	 */
	public void tmi() {
		rep=true;
		JRCanvas.playSnd(2);
		if(valittu==6) {
			parent.menu=new GameMenu(2,JRCanvas.cont,GameMenu.diffic,parent);
			JRCanvas.showMenu=true;
			rep=true;
			JRCanvas.showScores=false;
			
		}	 else 
		if(valittu==5 || valittu==12) {
			
			if(valittu==12) errorDlg=false;
			valittu=5;
			// syncing is set before the thread starts, so a later SEND tap during the sync only
			// plays the sound.
			if(syncing==true) return;

			syncing=true;
			dlgTxt1="CONNECTING TO SERVER..";
			dlgTxt2=null;
			dlgTxt3=null;
			connThread=new Thread(this);
			connThread.start();
		
		} else if(valittu==13){
			errorDlg=false;
			valittu=5;
		
		} else if(valittu==4) 	{
			valittu=11; 
			dlgTxt1="CLEAR LOCAL HIGHSCORES";
			dlgTxt2="FOR "+GameMenu.MODE[gtype];
			ynDlg=true;
		} else if(valittu==3) {
			showScore=0;
		} else if(valittu==2) {
			showScore=1;
		} else 
		if(valittu==10) {
			ynDlg=false; valittu=4; 
			for(int i=0;i<10;i++) {
				// Cleared entries are EMPTY with score 0, so any later score of 0 or more ranks in
				// lisaa.
				localScore[gtype][i]=new HSItem("EMPTY", 0,0); 
			}
			System.gc();
			return;
		} else 	if(valittu==11) {
			valittu=4; ynDlg=false;
		} 
	}

}
