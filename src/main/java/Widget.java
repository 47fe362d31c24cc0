/*
 * Describes one menu element and draws it with GMIDlet helpers and the GameCanvas.texts table. The
 * type code decides how data is read: strings, a byte array of image or bar parameters, an int
 * array for a line, or child Widgets. When indices is set, text is looked up through text-table
 * positions instead. paint, getHeight and getWidth each branch on type and data in the same way,
 * so a caller can measure a widget and then draw it at the matching size. An optional label taken
 * from textIndex is drawn above the body, and the body is shifted down by the label's height.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Reads one item out of data or indices using index, the type decides what each field holds, and
 * focusable together with the type decides whether the widget can receive selection.
 */
public final class Widget
{
	public static final int BUTTON = 0;
	public static final int TITLE = 1;
	public static final int SLIDER = 3;
	public static final int CHECKBOX = 4;
	public static final int COLORED_PROGRESS_BAR = 5;
	public static final int COLUMNED_TEXT = 7;
	public static final int MULTILINE_TEXT = 8;
	public static final int DIRECTIONAL_CONTAINER = 9; 
	public static final int HORIZONTAL_LINE = 10; // [lenght,color]
	
	private static final int MAX_NUM_COLUMS = 2;
	
	public final int type;
	/**
	 * Positions into GameCanvas.texts, used when data does not already supply the text.
	 */
	public int[] indices; // text
	public Object data; // strings, sprite info or child widgets
	/**
	 * Chooses the entry in a String[], Widget[] or indices array for BUTTON; for COLUMNED_TEXT it
	 * is the x distance from offsetX to the right column's right edge.
	 */
	public int index; // selected item | column offset
	public int fontIndex;
	
	public boolean focusable;
	
	/**
	 * When not -1, points to a label in GameCanvas.texts that is drawn in font 2 above the body.
	 */
	public int textIndex;
	
	public int width, height;
	public int offsetX, offsetY;
	public boolean selected;
	public int originX, originY;	
	
	public Widget(int type, int[] textIndices, Object userData)
	{
		this.focusable = true;
		this.offsetY = 1;
		this.offsetX = 0;
		this.type = type;
		this.indices = textIndices;
		this.data = userData;
		this.textIndex = -1;
		setFontForType(type);
	}
	
	/**
	 * A negative textIndex leaves indices null, so that widget takes its text only from data.
	 */
	public Widget(int type, int textIndex, Object userData)
	{
		this.focusable = true;
		this.offsetY = 1;
		this.offsetX = 0;
		this.type = type;
		if (textIndex >= 0)
		{
			this.indices = new int[1];
			this.indices[0] = textIndex;
		}
		this.data = userData;
		this.textIndex = -1;
		setFontForType(type);
	}
	
	public Widget(int type, int textIndex)
	{
		this.focusable = true;
		this.offsetY = 1;
		this.offsetX = 0;
		this.type = type;
		if (textIndex >= 0)
		{
			this.indices = new int[1];
			this.indices[0] = textIndex;
		}
		this.data = null;
		this.textIndex = -1;
		setFontForType(type);
	}
	
	/**
	 * Packs the two strings into a String[2] in data and stores the column offset in index;
	 * indices stays null.
	 */
	public Widget(int type,  String leftText, String rightText, int columnOffset)// COLUMED_TEXT
	{
		this.focusable = true;
		this.offsetY = 1;
		this.offsetX = 0;
		this.type = type;
		String[] dataArray = new String[MAX_NUM_COLUMS];
		dataArray[0] = leftText;
		dataArray[1] = rightText;
		this.data = dataArray;
		this.indices = null;
		this.index = columnOffset;
		textIndex = -1;
		setFontForType(type);
	
	}
	
	public Widget(int type,  String textParts)
	{
		this.focusable = true;
		this.offsetY = 1;
		this.offsetX = 0;
		this.type = type;
		this.data = textParts;
		this.textIndex = -1;
		setFontForType(type);
	}

	/**
	 * BUTTON and MULTILINE_TEXT get font 1 and every other type gets font 2, the same font used
	 * for the label.
	 */
	private final void setFontForType(int type)
	{
		switch (type)
		{
			case BUTTON:
			case MULTILINE_TEXT:
				fontIndex = 1;
				break;
			default:
				fontIndex = 2;
				break;
		}
					
	}
	
	/**
	 * Draws the label first and shifts the graphics origin down by its height plus 4 pixels, then
	 * draws the body from data, then text from indices; the final translate takes that shift back
	 * off.
	 */
	public final void paint(Graphics graphics, int anchor)
	{
		int trY = 0;
		if (textIndex != -1)
		{
			trY = GMIDlet.getLineHeight(2) + 4;
			GMIDlet.drawString(2, GameCanvas.texts[textIndex], offsetX, offsetY, anchor);
			graphics.translate(0, trY);
		}
		if (data != null)
			switch (type)
			{
				case MULTILINE_TEXT:
				{
					// text as data
					int x = offsetY;
					int stepY = GMIDlet.getLineHeight(fontIndex) + 4;
					for (int i = 0; i < ((String[]) data).length; ++i)
					{
						GMIDlet.drawString(fontIndex, ((String[]) data)[i], offsetX, x, anchor);
						x += stepY;
					}	
				} break;				
				case COLORED_PROGRESS_BAR:{
					//data == [0] - value, [1] - width, [2] - height, [3] - scroll step
					graphics.setColor(0xFFE700);
						
					byte percent = ((byte[]) data)[0];
					// A 3-byte array draws a filled bar starting at minus half the width. With
					// width 80 and value 50, that is a 40-pixel fill from x = -40, and values
					// above 100 are clamped to a full bar.
					if (((byte[]) data).length == 3)
						graphics.fillRect(-(((byte[]) data)[1] >> 1), offsetY, ((byte[]) data)[1] * Math.min(percent, 100) / 100, ((byte[]) data)[2]);
					else
					{
						// Any other length draws a block a quarter of the bar's width that moves
						// across it. With width 80 the block is 20 wide and starts at
						// 60*percent/100 - 40. The value is then advanced by the step in data[3]
						// and wrapped modulo 101, so 95 plus a step of 10 becomes 4, and each
						// paint moves the block.
						int scrollWidth = (((byte[]) data)[1] >> 2);
						graphics.fillRect((((byte[]) data)[1] - scrollWidth) * percent / 100 - (((byte[]) data)[1] >> 1), offsetY, scrollWidth, ((byte[]) data)[2]);	
						int nextPercent = percent + ((byte[]) data)[3];
						((byte[]) data)[0] = (byte)(nextPercent % 101);
					}
					
					graphics.setColor(0x9ADA);
					graphics.drawRect(-(((byte[]) data)[1] >> 1), offsetY, ((byte[]) data)[1], ((byte[]) data)[2]);
					
				} break;
				case CHECKBOX:
					// Only a byte[] is drawn: two bytes draw a single frame, and a longer array
					// passes five bytes on to drawSprite.
					if (data instanceof byte[])
					{
						if (((byte[]) data).length == 2)
							GMIDlet.drawFrame(((byte[]) data)[0], offsetX, offsetY, ((byte[]) data)[1]);
						else
							GMIDlet.drawSprite(((byte[]) data)[0], offsetX, offsetY, ((byte[]) data)[1], ((byte[]) data)[2], ((byte[]) data)[3], ((byte[]) data)[4]);							
						
					}
					break;
				case DIRECTIONAL_CONTAINER: 
				{
					Widget[] state = ((Widget[]) data);
					
					// Lays the children out left to right by moving the origin by each child's
					// width, then moves x back to where it started so later drawing is not
					// shifted.
					int initialOffset = graphics.getTranslateX(); 
					for (int i = 0; i < state.length; ++i)
					{
						state[i].paint(graphics, anchor);
						int translate = state[i].getWidth();
						graphics.translate(translate, 0); 
					}
					graphics.translate(initialOffset - graphics.getTranslateX(), 0);					
				} break;
				case BUTTON:
					if (data instanceof String)
						GMIDlet.drawString(fontIndex, (String) data, offsetX, offsetY, anchor);
					else if (data instanceof String[])
						GMIDlet.drawString(fontIndex, ((String[]) data)[index], offsetX, offsetY, anchor);						
					else if (data instanceof Widget)
						((Widget)data).paint(graphics, anchor);
					else // by index
						((Widget[]) data)[index].paint(graphics, anchor);
					break;
				case TITLE:
					GMIDlet.drawString(fontIndex, (String) data, offsetX, offsetY, anchor);
					break;
				case COLUMNED_TEXT:
				{
					String[] dataArray = (String[]) data;
					GMIDlet.drawString(fontIndex, dataArray[0], offsetX, offsetY, Graphics.LEFT | Graphics.TOP);
					int secondStringYOffset = 0;
					// When the two strings together are wider than offsetX + index, the right
					// string drops one line. For example, widths 60 + 50 with offsetX 0 and index
					// 100 give 110 > 100, so it wraps.
					if (GMIDlet.stringWidth(fontIndex, dataArray[0]) + GMIDlet.stringWidth(fontIndex, dataArray[1]) > offsetX + index)
					{
						secondStringYOffset = GMIDlet.getLineHeight(fontIndex);
					}
					GMIDlet.drawString(fontIndex, dataArray[1], offsetX + index, offsetY + secondStringYOffset, Graphics.RIGHT | Graphics.TOP);	
				} break;
				case HORIZONTAL_LINE:
				{
					int[] dataArray = (int[]) data; // [0] - length, [1] - color
					GMIDlet.graphics.setColor(dataArray[1]);
					int startPointX = 0;
					int len = dataArray[0];
					// Uses the anchor to place the line around x = 0. With length 40, RIGHT draws
					// from -40 to 0 and HCENTER draws from -20 to 20. It draws on GMIDlet.graphics
					// rather than the graphics passed in.
					if ((anchor & Graphics.RIGHT) != 0)//right
						startPointX = startPointX - len;
					else if ((anchor & Graphics.HCENTER) != 0) //center
						startPointX = startPointX - (len >> 1);							
					
					GMIDlet.graphics.drawLine(startPointX, 0, startPointX + len, 0);
				} break;
			}
		// A button whose data is a Widget or a Widget[] has already been drawn by its child, so
		// its indices text is skipped.
		if (type == BUTTON && ((data instanceof Widget) || (data instanceof Widget[])))
			return;
		if (indices != null)
			switch (type)
			{
				case TITLE:
				{
					GMIDlet.drawString(fontIndex, GameCanvas.texts[indices[0]], offsetX, offsetY, anchor);
				} break;
				case MULTILINE_TEXT:
				{
					int x = 0;
					int stepY = GMIDlet.getLineHeight(fontIndex) + 4;
					for (int i = 0; i < indices.length; ++i)
					{
						GMIDlet.drawString(fontIndex, GameCanvas.texts[indices[i]], offsetX, offsetY + x, anchor);
						x += stepY;
					}
				} break;
				case BUTTON:
                	// A button with several indices shows the one chosen by index while it is in
                	// range; otherwise it falls back to the first text.
                	if (indices.length > 1 && index < indices.length)
						GMIDlet.drawString(fontIndex, GameCanvas.texts[indices[index]], offsetX, offsetY, anchor);
					else // text exist for all states
						GMIDlet.drawString(fontIndex, GameCanvas.texts[indices[0]], offsetX, offsetY, anchor);
					break;
			}
				

		graphics.translate(0, -trY);
	}
	
	public final boolean isSelectable()
	{
		// A widget counts as selectable only when focusable is set and it is a slider, button,
		// multiline text or container.
		return focusable && (type == Widget.SLIDER || type == Widget.BUTTON || type == Widget.MULTILINE_TEXT || type == Widget.DIRECTIONAL_CONTAINER);
	}

	/**
	 * Returns the label height, if there is a label, plus the body height, which uses the same
	 * data-before-indices order as paint.
	 */
	public final int getHeight()
	{
		int llY = 0;
		if (textIndex != -1)
			llY = GMIDlet.getLineHeight(2) + 4;
		if (data != null)
			switch (type)
			{
				case MULTILINE_TEXT:
					return llY + ((String[]) data).length * (GMIDlet.getLineHeight(fontIndex) + 4);
				case TITLE:
				case BUTTON:
					if (data instanceof Widget)
						return llY + ((Widget) data).getHeight();
					if (data instanceof Widget[])
						return llY + ((Widget[]) data)[index].getHeight();
					return llY + GMIDlet.getLineHeight(fontIndex);					
				case COLUMNED_TEXT:
				{
					// When the text wraps, the height also gains offsetY and one more line height,
					// and it starts 2 pixels below the plain label allowance.
					llY -= 2;
					String[] dataArray = (String[]) data;
					if (GMIDlet.stringWidth(fontIndex, dataArray[0]) + GMIDlet.stringWidth(fontIndex, dataArray[1]) > offsetX + index)
					{
						llY += offsetY + GMIDlet.getLineHeight(fontIndex); // second column moves to the next line
					}
					return llY + GMIDlet.getLineHeight(fontIndex);
				}
				case CHECKBOX: //data == image info or {label, image info}
				{
					// Accepts either a bare byte[] or an Object[] holding {label, byte[]}; with
					// more than two bytes, the image height is divided by info[2].
					byte[] info = data instanceof byte[] ? (byte[]) data : (byte[]) ((Object[]) data)[1];
					if (info.length == 2) // only frame id
						return llY + GMIDlet.getImageHeight(info[0]);
					return llY + GMIDlet.getImageHeight(info[0]) / info[2]; // height / numFrames
				}
				case COLORED_PROGRESS_BAR:
					return llY + ((byte[]) data)[2];
				case HORIZONTAL_LINE:
					// Returns 1 even when a label is present, because the label height is not
					// added here.
					return 1; // one pixel
				case DIRECTIONAL_CONTAINER:
				{
					Widget[] widgets = ((Widget[]) data);
					int maxH = 0;
					int rowMaxHeight;
					// A container is as tall as its tallest child, since the children sit side by
					// side.
					for (int i = 0; i < widgets.length; ++i)
						if ((rowMaxHeight = widgets[i].getHeight()) > maxH)
							maxH = rowMaxHeight;
					return llY + maxH;
				}
			}
		if (indices != null)
			switch (type)
			{
				case MULTILINE_TEXT:
					return llY + indices.length * (GMIDlet.getLineHeight(fontIndex) + 4);
				case TITLE:
				case BUTTON:
					return llY + GMIDlet.getLineHeight(fontIndex);					
			}
		return llY;
	}
	
	/**
	 * Measures the body by type, then widens it to the label's width when the label is the wider
	 * of the two.
	 */
	public final int getWidth()
	{
		int llX = 0;
		switch (type)
		{
			case BUTTON:
			case TITLE:
				if (data != null)
				{
					if (data instanceof String)
						llX = GMIDlet.stringWidth(fontIndex, (String) data);
					else if (data instanceof String[])
						llX = GMIDlet.stringWidth(fontIndex, ((String[]) data)[index]);						
					else if (data instanceof Widget)
						llX = ((Widget) data).getWidth();
					else if (data instanceof Widget[]) // by index
						llX = ((Widget[]) data)[index].getWidth();
				}
				
				else if (indices != null)
				{
					// Uses the same choice of index as paint, so the measured text is the text
					// that gets drawn.
					if (indices.length > 1 && index < indices.length)
							llX = GMIDlet.stringWidth(fontIndex, GameCanvas.texts[indices[index]]);
					else
						llX = GMIDlet.stringWidth(fontIndex, GameCanvas.texts[indices[0]]);
				}		
				break;
			case CHECKBOX: //data == image info or {label, image info}
				if (data != null)
				{
					int add = 0;
					byte[] info = null;
					if (data instanceof byte[])
						info = (byte[]) data;
					else
					{
						// For an Object[], the label string's width is added to the image width;
						// with more than two bytes, the image width is divided by info[1].
						add = GMIDlet.stringWidth(fontIndex, (String) ((Object[]) data)[0]);
						info = (byte[]) ((Object[]) data)[1];
					}
					if (info.length == 2) // show without frames
						llX = add + GMIDlet.getImageWidth(info[0]);
					else
						llX = add + GMIDlet.getImageWidth(info[0]) / info[1];
				}
				break;
			case COLORED_PROGRESS_BAR:
				llX = ((byte[]) data)[1];
				break;
			case HORIZONTAL_LINE:
				llX = ((int[]) data)[0];
				break;
			case MULTILINE_TEXT:
			{
				if (data != null)
				{
					String[] lines = (String[]) data;
					// width of the widest line
					for (int i = 0; i < lines.length; ++i)
						llX = Math.max(llX, GMIDlet.stringWidth(fontIndex, lines[i]));
				}
			} break;
			case DIRECTIONAL_CONTAINER:
			{
				// get summary X
				Widget[] widgets = ((Widget[]) data);
				// A container's width is the sum of its children's widths, which matches the x
				// steps paint makes between them.
				for (int i = 0; i < widgets.length; ++i)
					llX += widgets[i].getWidth();	
			} break;
		}
		if (textIndex != -1)
			llX = Math.max(llX, GMIDlet.stringWidth(2, GameCanvas.texts[textIndex]));
		return llX;
	}
}
