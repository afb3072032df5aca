/*
 * Full-screen editor for one RGB color: three bars show the red, green and blue values, and a
 * swatch below previews the mixed color. The key handlers move a selection among the three
 * channels and step the selected channel by 10, clamp all three to 0..255, then repaint. paint
 * reads the same fields to draw. The caller seeds the channels through the constructor, sets
 * colorTarget, and reads red, green and blue back once the user confirms.
 */
package unnamed;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;

public final class ColorPicker extends FullCn{
	/**
	 * Channel values, clamped to 0..255 by the key handlers after every key. They are public so
	 * the command listener can pack them into a color on OK.
	 */
	public int red = 0;
	public int green = 0;
	public int blue = 0;
	private int redBarHeight = 0;
	private int greenBarHeight = 0;
	private int blueBarHeight = 0;
	private int previewHeight = 0;
	private int topMargin = 0;
	/**
	 * Index of the channel the keys change: 0 red, 1 green, 2 blue. It wraps around at both ends.
	 */
	private int selectedChannel = 0;
	/**
	 * Tells the listener which setting gets the color on OK. The caller sets it after
	 * construction: 0 primary, 1 secondary.
	 */
	public byte colorTarget = 0;
	public ColorPicker(OptionsMenu options,int r,int g,int b){
		red = r;
		green = g;
		blue = b;
		// Layout follows screen height: each bar and the preview are an eighth of it, and the top
		// margin a sixteenth. A 320-pixel screen gives bars of 40 and a margin of 20.
		redBarHeight = getHeight()/8;
		greenBarHeight = getHeight()/8;
		blueBarHeight = getHeight()/8;
		previewHeight = getHeight()/8;
		topMargin = getHeight()/16;
	}//end of constructor
	
	public final void paint(Graphics dc){
		dc.setColor(155,155,155);
		dc.fillRect(0,0,getWidth(),getHeight());
		switch(selectedChannel){
			case 0:{
				dc.setColor(255,0,0);
				break;
			}
			case 1:{
				dc.setColor(0,255,0);
				break;
			}
			case 2:{
				dc.setColor(0,0,255);
				break;
			}
		}
		// Markers beside the selected bar. Bars sit two bar-heights apart, so channel 1 on a
		// 320-pixel screen gives y = 1*2*40 + 20 = 100, the top of the green bar.
		dc.fillRect(3,selectedChannel*2*redBarHeight+topMargin,4,topMargin*2);
		dc.fillRect(getWidth()-7,selectedChannel*2*redBarHeight+topMargin,4,topMargin*2);
		dc.setColor(red,0,0);
		// Fill width scales the value over half the screen width, computed as (width/2)*value and
		// then /255. With width 240 and red 128 this is 120*128/255 = 60 pixels, and 255 fills the
		// whole 120-pixel outline.
		dc.fillRect(getWidth()/4,topMargin,getWidth()/2*red/255,redBarHeight);
		dc.setColor(255,255,255);
		dc.drawString(String.valueOf(red),getWidth()/2,topMargin+redBarHeight-2,Graphics.HCENTER|Graphics.BASELINE);
		dc.setColor(0,0,0);
		dc.drawRect(getWidth()/4,topMargin,getWidth()/2,redBarHeight);
		
		
		dc.setColor(0,green,0);
		dc.fillRect(getWidth()/4,topMargin+2*redBarHeight,getWidth()/2*green/255,greenBarHeight);
		dc.setColor(255,255,255);
		dc.drawString(String.valueOf(green),getWidth()/2,topMargin+2*redBarHeight+greenBarHeight-2,Graphics.HCENTER|Graphics.BASELINE);
		dc.setColor(0,0,0);
		dc.drawRect(getWidth()/4,topMargin+2*redBarHeight,getWidth()/2,greenBarHeight);
		
		dc.setColor(0,0,blue);
		dc.fillRect(getWidth()/4,topMargin+2*(redBarHeight+greenBarHeight),getWidth()/2*blue/255,blueBarHeight);
		dc.setColor(255,255,255);
		dc.drawString(String.valueOf(blue),getWidth()/2,topMargin+2*(redBarHeight+greenBarHeight)+blueBarHeight-2,Graphics.HCENTER|Graphics.BASELINE);
		dc.setColor(0,0,0);
		dc.drawRect(getWidth()/4,topMargin+2*(redBarHeight+greenBarHeight),getWidth()/2,blueBarHeight);
		
		dc.setColor(red,green,blue);
		// The preview starts after three bar-plus-gap slots: 20 + 2*(40+40+40) = 260 on a
		// 320-pixel screen.
		dc.fillRect(5,topMargin+2*(redBarHeight+greenBarHeight+blueBarHeight),getWidth()-10,previewHeight);
		dc.setColor(0,0,0);
		dc.drawRect(5,topMargin+2*(redBarHeight+greenBarHeight+blueBarHeight),getWidth()-10,previewHeight);
	}//end of method
	
	public final void KEYPRESSED(int type){
		int dir = 0;
		int move = 0;
		// Direction keys are read through game actions. The digit switch below also accepts
		// 2/8/6/4 as up/down/right/left.
		switch(getGameAction(type)){
			case DOWN :{
				move = 1;
				break;
			}
			case UP : {
				move = -1;
				break;
			}
			case RIGHT : {
				dir = 10;
				break;
			}
			case LEFT : {
				dir = -10;
				break;
			}
		}//end of switch
		switch(type){
			case '2':{
				move = -1;
				break;
			}
			case '8':{
				move = 1;
				break;
			}
			case '6':{
				dir = 10;
				break;
			}
			case '4':{
				dir = -10;
				break;
			}
		}//end of switch
		// move is at most ±1, so checking only -1 and 3 is enough to wrap the index into 0..2.
		selectedChannel += move;
		
		if(selectedChannel == -1) selectedChannel = 2;
		if(selectedChannel == 3) selectedChannel = 0;
		switch(selectedChannel){
			case 0:{
				red += dir;
				break;
			}
			case 1:{
				green += dir;
				break;
			}
			case 2:{
				blue += dir;
				break;
			}
		}
		// Clamping runs after the step: red 250 with RIGHT becomes 260, then 255.
		if(red < 0) red = 0;
		if(green < 0) green = 0;
		if(blue < 0) blue = 0;
		if(red > 255) red = 255;
		if(green > 255) green = 255;
		if(blue > 255) blue = 255;
		repaint();
	}//end of method
	public final void KEYREPEATED(int type){
		int dir = 0;
		// Held keys use only game actions, and they change the selection directly.
		switch(getGameAction(type)){
			case DOWN :{
				selectedChannel++;
				break;
			}
			case UP : {
				selectedChannel--;
				break;
			}
			case RIGHT : {
				dir = 10;
				break;
			}
			case LEFT : {
				dir = -10;
				break;
			}
		}//end of switch
		if(selectedChannel == -1) selectedChannel = 2;
		if(selectedChannel == 3) selectedChannel = 0;
		switch(selectedChannel){
			case 0:{
				red += dir;
				break;
			}
			case 1:{
				green += dir;
				break;
			}
			case 2:{
				blue += dir;
				break;
			}
		}
		if(red < 0) red = 0;
		if(green < 0) green = 0;
		if(blue < 0) blue = 0;
		if(red > 255) red = 255;
		if(green > 255) green = 255;
		if(blue > 255) blue = 255;
		repaint();
	}//end of method
	
}
