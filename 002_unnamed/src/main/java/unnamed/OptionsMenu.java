/*
 * Drives the settings screens and keeps the settings in a record store named OPTIONS. One shared
 * listener, lst, takes commands from every screen the static builders create. commandAction routes
 * each command by screen type, and lists also by title, to open sub-screens and write choices into
 * AppSettings. The store holds a flag record, then a record with both colors, the encoded font and
 * the rotation. saveOptions writes that layout and loadOptions reads it back in the same order.
 * Leaving the main menu without selecting saves, applies and opens the ScreenFactory screen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import main.WMLEditor;

public final class OptionsMenu implements CommandListener{
	/**
	 * Single instance that every screen here registers as its listener, so the static builders
	 * have a listener to attach.
	 */
	public static CommandListener lst = new OptionsMenu();
	public static boolean optionsDirty = false;
	public static boolean optionsLoaded = false;
	
	/**
	 * Reads record 2 field by field, in the order saveOptions writes it. If record 1's flag byte
	 * is nonzero, or opening or reading fails (for example when no store exists yet), the current
	 * AppSettings are written as a fresh store instead. Every path ends with exactly one
	 * AppSettings.apply call.
	 */
	public static final void loadOptions(){
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore("OPTIONS",false);
			byte[] res = rs.getRecord(1);
			if(res[0] != 0){
				rs.closeRecordStore();
				saveOptions();
				AppSettings.apply();
				return;
			}
			res = rs.getRecord(2);
			ByteArrayInputStream bais = new ByteArrayInputStream(res);
			DataInputStream dis = new DataInputStream(bais);
			AppSettings.primaryColor = dis.readInt();
			AppSettings.secondaryColor = dis.readInt();
			AppSettings.font = OptionsMenu.decodeFont(dis.readByte());	
			AppSettings.rotation = dis.readByte();
			System.out.println("Loaded...");
		}catch(Exception e){
			System.out.println(e.toString());
			// rs is still null when openRecordStore failed, so this close can throw. Any exception
			// here, and from the repeated close in finally, is ignored.
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
			OptionsMenu.saveOptions();
		}finally{
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		AppSettings.apply();
		
	}//end of static method
	
	public static final void saveOptions(){
		RecordStore rs = null;
		try{
			// Deleting first makes the new store number its records from 1, so the flag and the
			// payload land in records 1 and 2, where loadOptions looks. A failed delete, such as
			// when no store exists, is ignored.
			RecordStore.deleteRecordStore("OPTIONS");
		}catch(Exception e){}
		try{
			rs = RecordStore.openRecordStore("OPTIONS", true);
			// Record 1 is a single zero flag byte. loadOptions reads record 2 only when this byte
			// is zero.
			byte[] data = new byte[1];//1
			data[0] = 0;
			rs.addRecord(data,0,data.length);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Record 2 holds two 4-byte ints, then two single bytes, 10 bytes in all. The field
			// order must match loadOptions.
			dos.writeInt(AppSettings.primaryColor);//2
			dos.writeInt(AppSettings.secondaryColor);
			dos.writeByte(OptionsMenu.encodeFont(AppSettings.font));
			dos.writeByte(AppSettings.rotation);
			data = baos.toByteArray();
			rs.addRecord(data,0,data.length);
			System.out.println("Saved...");
		}catch(Exception e){
			System.out.println(e.toString());
		}finally{
			try {
				rs.closeRecordStore();
			} catch (Exception ignored) {
			}
		}
		
	}//end of static method
	
	/**
	 * Packs face, style and size into one byte by OR-ing them. This works because the MIDP font
	 * constants use separate bits: faces 0/32/64, sizes 0/8/16, and styles in the low three bits.
	 */
	public static final byte encodeFont(Font font){
		byte ret = 0;
		ret |= font.getFace();
		ret |= font.getStyle();
		ret |= font.getSize();
		return ret;
	}//end of static method
	/**
	 * Reverses encodeFont by masking bit groups: bits 0x40 and 0x20 give the face, 0x10 and 0x08
	 * the size, and the low three bits the style. Each step shifts the mask right and masks it
	 * again, so a byte of 0x48 yields face 0x40, size 0x08 and plain style.
	 */
	public static final Font decodeFont(byte currData){
		
		int face = 0x00;
		
		//Getting the face...
		byte currMask = (byte)0x40; //----------------------------------------------------------------------- 01000000
		face |= (currData & currMask);
		currMask >>= 1;
		currMask &= 0x3f;//----------------------------------------------------------------------------------00100000
		face |= (currData & currMask);
		
		int size = 0x00;
		//Getting the size...
		currMask >>= 1;
		currMask &= 0x1f;//----------------------------------------------------------------------------------00010000
		size |= (currData & currMask);
		currMask >>= 1;
		currMask &= 0x0f;//----------------------------------------------------------------------------------00001000
		size |= (currData & currMask);
		
		int style = 0x00;
		//Getting the style...
		currMask >>= 1;
		currMask &= 0x07;//----------------------------------------------------------------------------------00000100
		style |= (currData & currMask);
		currMask >>= 1;
		currMask &= 0x03;//----------------------------------------------------------------------------------00000010
		style |= (currData & currMask);
		currMask >>= 1;
		currMask &= 0x01;//----------------------------------------------------------------------------------00000001
		style |= (currData & currMask);
		
		return Font.getFont(face,style,size);
	}//end of static method
	
	public static final void showMainMenu(){
		WMLEditor.DISPLAY.setCurrent(buildMainMenu());
	}//end of static method
	
	public static final Displayable buildMainMenu(){
		// Item order fixes the indexes commandAction switches on: 0 primary color, 1 secondary
		// color, 2 font form, 3 language list, 4 hotkeys, 5 tag list, 6 code pages, 7 rotation.
		List menu = new List(Strings.get(39),Choice.IMPLICIT);
		Image image = null;
		Image secondary = null;
		Graphics dc = null;
		
		// Swatches are drawn into mutable 14x14 images and appended as immutable copies made by
		// Image.createImage(Image).
		image = Image.createImage(14,14);
		dc = image.getGraphics();
		dc.setColor(AppSettings.primaryColor);
		dc.fillRect(0,0,14,14);
		
		menu.append(Strings.get(40),Image.createImage(image));
		
		secondary = Image.createImage(14,14);
		dc = secondary.getGraphics();
		dc.setColor(AppSettings.secondaryColor);
		dc.fillRect(0,0,14,14);
		
		menu.append(Strings.get(41),Image.createImage(secondary));
		
		// When an icon resource cannot be loaded, the image from the previous entry is reused.
		try{
			image = Image.createImage("/images/font.png");
		}catch(Exception e){
			image = secondary;
		}
		menu.append(Strings.get(42),image);
		
		try{
			image = Image.createImage("/images/locale.png");
		}catch(Exception e){
		}
		menu.append(Strings.get(60),image);
		
		menu.addCommand(new Command(Strings.get(14),Command.BACK,1));
		
		try{
			image = Image.createImage("/images/hotkeys.png");
		}catch(Exception e){
		}
		menu.append(Strings.get(75),image);
		
		try{
			image = Image.createImage("/images/htmpstripping.png");
		}catch(Exception e){
		}
		menu.append(Strings.get(76),image);
		
		try{
			image = Image.createImage("/images/codepage.png");
		}catch(Exception e){
		}
		menu.append(Strings.get(34),image);
		// The rotation entry exists only when ISMIDP2 is set, so index 7 can be chosen only then.
		if(WMLEditor.ISMIDP2){
			try{
				image = Image.createImage("/images/rotate.png");
			}catch(Exception e){
			}
			menu.append(Strings.get(95),image);
		}
		
		menu.setCommandListener(lst);
		return menu;
	}//end of static method
	
	public static final void showLanguageList(){
		List list = new List(Strings.get(60),Choice.IMPLICIT);
		
		String[] langs = Strings.getLanguageNames();
		
		// Each entry's position is passed to Strings.setLanguage as the language index, so the
		// list keeps the order of getLanguageNames.
		for(int i = 0; i < langs.length; i++){
			list.append(langs[i],null);
		}
		
		list.addCommand(new Command(Strings.get(14),Command.BACK,1));
		list.setCommandListener(lst);
		WMLEditor.DISPLAY.setCurrent(list);
	}//end of static method
	
	public static final void showFontForm(){
		Form form = new Form(Strings.get(42));
		ChoiceGroup cg = null;
		
		//Creating face selector...
		cg = new ChoiceGroup(Strings.get(17),Choice.EXCLUSIVE);
		cg.append("SYSTEM",null);
		cg.append("MONOSPACE",null);
		cg.append("PROPORTIONAL",null);
		// Preselects the choices that match the current font: faces in the order system,
		// monospace, proportional, and sizes in the order small, medium, large. commandAction
		// reads items 0 and 1 back in the same order.
		int face = AppSettings.font.getFace();
		boolean[] faces = new boolean[3];
		switch(face){
			case Font.FACE_SYSTEM:{
				faces[0] = true;
				faces[1] = false;
				faces[2] = false;
				break;
			}
			case Font.FACE_MONOSPACE:{
				faces[0] = false;
				faces[1] = true;
				faces[2] = false;
				break;
			}
			case Font.FACE_PROPORTIONAL:{
				faces[0] = false;
				faces[1] = false;
				faces[2] = true;
				break;
			}
		}//end of switch
		
		cg.setSelectedFlags(faces);
		form.append(cg);
		
		//Creating size selector...
		cg = new ChoiceGroup(Strings.get(18),Choice.EXCLUSIVE);
		cg.append(Strings.get(43),null);
		cg.append(Strings.get(44),null);
		cg.append(Strings.get(45),null);
		int size = AppSettings.font.getSize();
		boolean[] sizes = new boolean[3];
		switch(size){
			case Font.SIZE_MEDIUM:{
				sizes[0] = false;
				sizes[1] = true;
				sizes[2] = false;
				break;
			}
			case Font.SIZE_SMALL:{
				sizes[0] = true;
				sizes[1] = false;
				sizes[2] = false;
				break;
			}
			case Font.SIZE_LARGE:{
				sizes[0] = false;
				sizes[1] = false;
				sizes[2] = true;
				break;
			}
		}//end of switch
		
		cg.setSelectedFlags(sizes);
		form.append(cg);
		
		form.addCommand(new Command(Strings.get(11),Command.OK,1));
		form.addCommand(new Command(Strings.get(14),Command.BACK,1));
		form.setCommandListener(lst);
		WMLEditor.DISPLAY.setCurrent(form);
	}//end of static method
	
	/**
	 * Dispatches on the type of the screen that issued the command. List screens are told apart by
	 * title, so the main menu, language and rotation lists need distinct title strings.
	 */
	public final void commandAction(Command c,Displayable d){
		if(d instanceof List){
			List list = (List)d;
			String title = list.getTitle();
			int index = list.getSelectedIndex();
			if(title.equals(Strings.get(39))){
				//Main options menu
				if(c == List.SELECT_COMMAND){
					ColorPicker cp = null;
					switch(index){
						// Color screens unpack the stored 0xRRGGBB value into channels: 0x3366CC
						// gives 51, 102, 204.
						case 0:{
							cp = new ColorPicker(
								this,
								(AppSettings.primaryColor >> 16) & 0xff,
								(AppSettings.primaryColor >> 8) & 0xff,
								AppSettings.primaryColor & 0xff
							);
							d = (Displayable)cp;
							cp.colorTarget = 0;
							d.addCommand(new Command(Strings.get(11),Command.OK,0));
							d.addCommand(new Command(Strings.get(14),Command.BACK,1));
							d.setCommandListener(lst);
							WMLEditor.DISPLAY.setCurrent(d);
							break;
						}
						case 1:{
							cp = new ColorPicker(
								this,
								(AppSettings.secondaryColor >> 16) & 0xff,
								(AppSettings.secondaryColor >> 8) & 0xff,
								AppSettings.secondaryColor & 0xff
							);
							d = (Displayable)cp;
							cp.colorTarget = 1;
							d.addCommand(new Command(Strings.get(11),Command.OK,0));
							d.addCommand(new Command(Strings.get(14),Command.BACK,1));
							d.setCommandListener(lst);
							WMLEditor.DISPLAY.setCurrent(d);
							break;
						}
						case 2:{
							OptionsMenu.showFontForm();
							break;
						}
						case 3:{
							OptionsMenu.showLanguageList();
							break;
						}
						case 4:{
							HotkeyMenu.showHotkeyList();
							break;
						}
						case 5:{
							TagEditor.showTagList();
							break;
						}
						case 6:{
							CodePages.show();
							break;
						}
						case 7:{
							this.showRotationList();
							break;
						}
					}//end of switch
				}else{
					// Any command other than select on the main menu saves all settings, applies
					// them and leaves the options.
					OptionsMenu.saveOptions();
					AppSettings.apply();
					WMLEditor.DISPLAY.setCurrent(ScreenFactory.create());
				}
			}else if(title.equals(Strings.get(60))){
				//Language selection screen
				if(c == List.SELECT_COMMAND){
					// The choice takes effect in Strings at once. The alert then offers to exit or
					// to return to the options menu.
					Strings.setLanguage((byte)index);
					
					Alert al = new Alert(Strings.get(60));
					al.setString(Strings.get(93));
					al.setTimeout(Alert.FOREVER);
					al.addCommand(new Command(Strings.get(51),Command.EXIT,1));
					al.addCommand(new Command(Strings.get(11),Command.OK,0));
					al.setCommandListener(this);
					WMLEditor.DISPLAY.setCurrent(al);
				}else{
					OptionsMenu.showMainMenu();
				}
			}
			
			// BACK keeps the stored rotation, and any other command stores and saves the chosen
			// index. Both return to the main menu.
			if(title.equals(Strings.get(95))){
				//Rotation selection screen
				switch(c.getCommandType()){
					case Command.BACK:{
						break;
					}
					default:{
						AppSettings.rotation = (byte)index;
						OptionsMenu.saveOptions();
						break;
					}
				}
				OptionsMenu.showMainMenu();
			}
			
			return;
		}
		
		if(d instanceof ColorPicker){
			switch(c.getCommandType()){
				case Command.OK:{
					ColorPicker cp = (ColorPicker)d;
					// Packs the channels back as 0xRRGGBB: 51, 102, 204 gives 0x3366CC.
					int color =
						  (cp.red << 16)
						| (cp.green << 8)
						| cp.blue;
					switch(cp.colorTarget){
						case 0:{
							AppSettings.primaryColor = color;
							break;
						}
						case 1:{
							AppSettings.secondaryColor = color;
							break;
						}
					}//end of switch
				}
				// The OK case has no break, so after storing the color it continues here and
				// returns to the main menu. BACK comes straight here and leaves the color
				// unchanged. The store is written only when the main menu is left.
				default:{
					OptionsMenu.showMainMenu();
					break;
				}
			}//end of switch
			
			return;
		}
		
		if(d instanceof Form){
			switch(c.getCommandType()){
				case Command.OK:{
					Form form = (Form)d;
					ChoiceGroup cg = (ChoiceGroup)form.get(0);
					
					//Getting face of the font...
					int face = Font.FACE_SYSTEM;
					// The faces array is reused for the size group. If several flags are set, the
					// last one wins; if none is set, the system face and medium size stay. Style
					// is always plain.
					boolean[] faces = new boolean[3];
					cg.getSelectedFlags(faces);
					if(faces[0]) face = Font.FACE_SYSTEM;
					if(faces[1]) face = Font.FACE_MONOSPACE;
					if(faces[2]) face = Font.FACE_PROPORTIONAL;
					
					//Same using the second ChoiceGroup...
					int size = Font.SIZE_MEDIUM;
					cg = (ChoiceGroup)form.get(1);
					cg.getSelectedFlags(faces);
					if(faces[0]) size = Font.SIZE_SMALL;
					if(faces[1]) size = Font.SIZE_MEDIUM;
					if(faces[2]) size = Font.SIZE_LARGE;
					
					System.out.println("Face: "+face);
					AppSettings.font = Font.getFont(face,Font.STYLE_PLAIN,size);
				}
				default:{
					OptionsMenu.showMainMenu();
					break;
				}
			}//end of switch
			
			return;
		}
		
		if(d instanceof Alert){
			// EXIT on the language alert quits the application, and any other command returns to
			// the options menu.
			if(c.getCommandType() == Command.EXIT){
				WMLEditor.exit();
			}else{
				OptionsMenu.showMainMenu();
			}
			return;
		}
	}//end of method
	
	public final void showRotationList(){
		List list = new List(Strings.get(95),Choice.IMPLICIT);
		
		list.append(Strings.get(96),null);
		list.append(Strings.get(97),null);
		list.append(Strings.get(98),null);
		list.append(Strings.get(99),null);
		list.append(Strings.get(100),null);
		list.append(Strings.get(101),null);
		list.append(Strings.get(102),null);
		list.append(Strings.get(103),null);
		// The stored rotation is used as the preselected index, so it has to be within 0..7 for
		// the eight entries.
		list.setSelectedIndex(AppSettings.rotation,true);
		
		list.addCommand(new Command(Strings.get(14),Command.BACK,1));
		list.setCommandListener(lst);
		WMLEditor.DISPLAY.setCurrent(list);
	}//end of method
	
}//end of class
