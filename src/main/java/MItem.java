/**
 * Holds a text label at x,y, its per-step offsets, and its width in font 0.
 */
public class MItem
{
	int x;
	int y;

	int xadd;
	int yadd;	
	
	String text;
		
	
	int lev = 0;
			
	public MItem(int x,int y, String text)
	{
		lev = JRCanvas.laskeLev(text, 0);
			     
		this.x = x;
		this.y = y;
		
		xadd = 30;
		yadd = 0;
		
		this.text = text;	       			
	} 


}
