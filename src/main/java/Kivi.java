/*
 * A board piece at a pixel position inside the board, drawn as frame t of the kivet strip; merk
 * and merk2 are cleared after every paint.
 */
import javax.microedition.lcdui.Graphics;

public class Kivi
{
	int x = 0;
	int y = 0;

	int t = 0;

	public Kivi(int x, int y, int t)
	{
		this.x = x;
		this.y = y;
  
		this.t = t;   
	}     

    	byte merk = 0;
    	byte merk2 = 0;
	byte tuh = 0;
    
	public void paint(Graphics g)
	{
		g.setClip(JRCanvas.BOFFX+x,JRCanvas.BOFFY+y,JRCanvas.SSIZE-1,JRCanvas.SSIZE-1);
		g.drawImage(JRCanvas.kivet,JRCanvas.BOFFX+x-t*(JRCanvas.SSIZE-1),JRCanvas.BOFFY+y,Graphics.TOP|Graphics.LEFT);
        	merk = 0;
        	merk2 = 0;
	}
}
