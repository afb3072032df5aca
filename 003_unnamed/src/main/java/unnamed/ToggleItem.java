/*
 * Draws a checkbox-style row: a square box drawn by FormView.drawSliderTrack, then a label and an
 * optional icon. layout() works out a single-line natural size from the font, label and icon.
 * wrapText later fixes the width and splits the label into lines, and paint then draws those lines
 * instead of the single-line label and icon. Key handling flips checked, and setEnabled switches
 * the text to grey.
 */
package unnamed;

public final class ToggleItem extends Component implements ClickListener {
	public static int padding = 5;
	public int textColor;
	public boolean checked;
	
	private int width;
	private String[] lines;
	private Surface icon;
	public Font2 font;
	public int boxSize;
	public boolean enabled;

	public final void setIcon(Surface icon) {
		this.icon = icon;
		layout();
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// This overwrites any custom color given to a constructor: grey when disabled, black when
		// enabled.
		textColor = !enabled ? 0x8c8c8c : 0;
	}

	/**
	 * A width of -1 means no wrap width is set yet, so getWidth returns layout's natural width;
	 * calling this constructor directly leaves enabled false.
	 */
	public ToggleItem(String label, boolean inline) {
		super(label);
		textColor = 0;
		checked = false;
		font = FontCache.getBoldFont();
		width = -1;
		layout();
	}
	
	public ToggleItem(String label) {
		this(label, false);
		enabled = true;
	}
	
	public ToggleItem(String label, int color) {
		// This chains through the three-argument constructor, which sets enabled and the given
		// color.
		this(label, color, false);
		enabled = true;
	}

	public ToggleItem(String label, int color, boolean inline) {
		this(label, false);
		enabled = true;
		textColor = color;
	}

	public final boolean handleKey(int key, int action) {
		// Only action 8 toggles the state, and the method returns false for every key.
		if (8 == action) {
			checked = !checked;
		}
		return false;
	}

	public final void onShow() {}
	
	public final void wrapText(int maxwidth) {
		width = maxwidth;
		// The wrap width leaves room for the box, a 1-pixel gap and the padding; for example,
		// maxwidth 200 with boxSize 10 gives 184. The height covers at least one line even when no
		// lines come back.
		lines = FormView.wrapText(font, label, width - padding - 1 - boxSize, -1, null, true);
		int h = Math.max(lines.length, 1);
		this.height = h * font.getHeight();
	}
	
	public final boolean isEnabled() {
		return enabled;
	}

	public final int getWidth() {
		return width > -1 ? width : super.width;
	}

	private void layout() {
		// The box is 4 pixels shorter than the font; a 14-pixel font with a 60-pixel label gives
		// box 10 and width 10+1+60+5=76. An icon adds its width plus padding and can raise the
		// height.
		boxSize = font.getHeight() - 4;
		super.width = boxSize + 1 + FormView.stringWidth(font, label) + padding;
		this.height = font.getHeight();
		if (icon != null) {
			super.width += icon.getWidth() + padding;
			this.height = Math.max(this.height, icon.getHeight());
		}
	}
	
	public final void paint(Surface graphics, int x, int y, int width, int height, Component ctxComp) {
		boolean focused = this == ctxComp;
		int contentHeight = this.height;
		// When the label wraps to several lines, the box is centered on the first line only; with
		// a 14-pixel line and box 10, boxTop is y+1.
		if ((lines != null ? lines.length : 1) > 1) {
			contentHeight = font.getHeight();
		}
		
		int boxTop = y + (contentHeight - boxSize) / 2 - 1;
		FormView.drawSliderTrack(graphics, x + 1, boxTop + 1, boxSize, checked, enabled);
		// The focus decoration stacks rectangles, a rounded box and corner marks at growing
		// offsets around the box.
		if (focused) {
			final int focusRingColor = 0x5691f0;
			graphics.setColor(focusRingColor);
			graphics.drawRect(x + 1, boxTop + 1, boxSize, boxSize);
			
			final int borderColor = 0x81acf0;
			graphics.setColor(borderColor);
			graphics.drawRect(x, boxTop, boxSize + 2, boxSize + 2);
	
			final int boxBgColor = 0x9cbcf0;
			FormView.drawRoundedBox(graphics, boxBgColor, x, x + boxSize + 2, boxTop, boxTop + boxSize + 2);
			
			final int outerBorderColor = 0xd5e4fd;
			graphics.setColor(outerBorderColor);
			graphics.drawRect(x - 1, boxTop - 1, boxSize + 3 + 1, boxSize + 3 + 1);
			
			final int outerFillColor = 0xe3ecfc;
			final int innerBorderColor = 0xf0f4fc;
			FormView.drawCornerMarks(graphics, outerFillColor, innerBorderColor, x - 1, x + boxSize + 3, boxTop - 1, boxTop + boxSize + 3);
		}
		
		// Text starts after the box, the gap and the padding; wrapped lines are drawn top-down one
		// font height apart, and the icon appears only on the unwrapped path.
		x += 1 + boxSize + padding;
		graphics.setTextRenderer(font);
		graphics.setColor(textColor);
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				FormView.drawString(graphics, lines[i], x, y);
				y += font.getHeight();
			}
		} else {
			FormView.drawString(graphics, label, x, y + (this.height - font.getHeight()) / 2);
			if (icon != null) {
				x += FormView.stringWidth(font, label) + padding;
				FormView.drawImage(graphics, icon, x, y + (this.height - icon.getHeight()) / 2);
			}
		}
		return;
	}
}
