/*
 * Shows one record as a scrolling form. loadDetail seeds the record, then either sends a request
 * whose reply reaches onResult, or adds one "e" field itself. Both paths end in showItem, which
 * rebuilds every item from the record held in item: a header, an optional thumbnail, the field
 * groups, the first note and, when an "e" field exists, actionLink. onClick reads that same
 * record.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;

public final class DetailScreen extends BaseScreen implements CommandListener, ClickListener, Callback {
	
	/**
	 * Field types that showItem lays out as rows, group by group in this order. Each non-empty
	 * group is preceded by a gap of 6, and child types missing from every group are not laid out
	 * as fields.
	 */
	private static final String[][] fieldGroups;
	private static final String detailLabel = AppSession.getString(69);
	private AppSession item;
	private HyperLink actionLink;
	
	static {
		fieldGroups = new String[][]{new String[]{
				"m", "p", "f", "b"
			}, new String[]{
				"e", "i"
			}, new String[]{
				"a"
			}};
		String[] suffixes = {"_p", "_w", "_o"};
	}
	
	/**
	 * Edge of the square thumbnail, three font lines. The same value is sent as w and h and is
	 * reserved beside the image in showItem, so a 12 px font gives 36.
	 */
	private static int thumbnailSize() {
		return FontCache.getFont().getHeight() * 3;
	}
	
	private static Font2 textFont() {
		return FontCache.getFont();
	}
	
	private void addGap(final int gap) {
		this.postEvent(super.screen.getWidth(), gap);
	}
	
	public DetailScreen() {
		super("");
		super.fillColor = 16777215;
		setPadding(0x0004);
		super.keyScrolling = true;
		super.pixelScrolling = true;
		super.leftCommand = App.getCommand(0x0001);
		super.commandListener = this;
	}
	
	/**
	 * Only the first <a href="...">...</a> in text is recognised. For <a href="tel:5">Call</a> the
	 * link shows Call and holds tel:5, and any text around the tag is dropped. If a delimiter is
	 * missing, the whole string becomes a bold label instead.
	 */
	private Component createItem(final String text, final int maxWidth) {
		final int hrefStart = text.indexOf("<a href=\"");
		if (hrefStart != -1) {
			final int urlStart = hrefStart + "<a href=\"".length();
			final int urlEnd = text.indexOf("\"", urlStart);
			if (urlEnd != -1) {
				final int tagEnd = text.indexOf(">", urlEnd);
				if (tagEnd != -1) {
					final int textStart = tagEnd + ">".length();
					final int textEnd = text.indexOf("</a>", textStart);
					if (textEnd != -1) {
						final HyperLink link = new HyperLink(text.substring(textStart, textEnd), text.substring(urlStart, urlEnd), FontCache.getBoldFont(), 0x0001);
						link.fitToWidth(Math.min(link.getLineWidth(), maxWidth));
						link.setListener(this);
						return link;
					}
				}
			}
		}
		final int width = Math.min(maxWidth, FormView.stringWidth(FontCache.getBoldFont(), text));
		final TextLabel label = new TextLabel(text, FontCache.getBoldFont());
		label.layout(width);
		label.alignment = 4;
		return label;
	}
	
	/**
	 * The reply is a count, then that many lines keyed by their first character. u, r and s set
	 * tag, locale and kind. An l line is held as the label of the next other line and then
	 * cleared, so it labels one field only. Any other key becomes a child field.
	 */
	public final synchronized void onResult(final Context ctx) {
		if (!Context.hasError(ctx)) {
			String pendingLabel = "";
			final AppSession detail = new AppSession(false, false, false);
			final int count = Util.parseInt(Util.readString(ctx));
			for (int index = 0; index < count; ++index) {
				final String line = Util.readString(ctx);
				final String key = line.substring(0, 1);
				if ("u".equals(key)) {
					detail.tag = Util.getValue(line);
				} else {
					if ("r".equals(key)) {
						detail.locale = Util.getValue(line);
					} else {
						if ("s".equals(key)) {
							detail.kind = Util.parseInt(Util.getValue(line));
						} else {
							if (!"l".equals(key)) {
								detail.addChild(new AppSession(key, Util.getValue(line), pendingLabel));
								pendingLabel = "";
							} else {
								pendingLabel = Util.getValue(line);
							}
						}
					}
				}
			}
			// A positive kind is the byte count of a trailing image. One more string is read and
			// dropped, then exactly kind bytes become the payload.
			if (detail.kind > 0) {
				Util.readString(ctx);
				detail.payload = ctx.readBytes(detail.kind);
			}
			this.item = detail;
			showItem(this.item);
			return;
		}
		super.screen.navigate(13);
		Context.reportError(ctx);
	}
	
	public final void loadDetail(final AppSession msg) {
		this.item = new AppSession(false, false, false);
		this.item.tag = msg.url;
		this.item.locale = msg.tag;
		AppHost.getInstance().screenManager.showScreen(0x0d);
		clear();
		markDirty();
		if (msg.hasUrl()) {
			final String query = new StringBuffer().append("v=ct&ct_id=").append(this.item.tag).toString();
			final StringBuffer request = new StringBuffer().append(query);
			final int size = DetailScreen.thumbnailSize();
			final StringBuffer params = new StringBuffer();
			params.append("&w=").append(size);
			params.append("&h=").append(size);
			// append returns the same buffer, so j lands in params. With size 36 and a resource
			// available, the request is v=ct&ct_id=<tag>&w=36&h=36&j=1.
			final StringBuffer flagParam = params.append("&j=");
			final int flag = AppSession.getInstance().isResourceAvailable() ? 1 : 0;
			flagParam.append(flag);
			Context.fetch(request.append(params.toString()).toString(), this, AppSession.getString(0xf2));
		} else {
			this.item.addChild(new AppSession("e", msg.value, ""));
			this.showItem(this.item);
		}
	}
	
	/**
	 * actionLink sends the normalized values of every e field, with the decoded record name, to
	 * the picker on screen 0x02. Other links act only on mailto:, which shows the link's target
	 * text, and tel:, which dials.
	 */
	public final void onClick(final Component component) {
		if (component == this.actionLink) {
			int index = 0;
			final Vector emails = new Vector();
			this.item.collectByType("e", emails);
			final Vector addresses = new Vector();
			while (index < emails.size()) {
				addresses.addElement(Util.normalize(((AppSession) emails.elementAt(index)).value));
				index++;
			}
			((ContactPicker) super.screen.getScreen(0x02)).setContacts(Util.decodeText(this.item.resolveLocale()), addresses);
		} else {
			if (component instanceof HyperLink) {
				final HyperLink link = (HyperLink) component;
				final String target = link.url;
				if (!Util.isEmpty(target)) {
					if (target.startsWith("mailto:")) {
						FormView.showText(link.target, super.screen);
					} else {
						if (target.startsWith("tel:")) {
							Util.dial(AppHost.getInstance(), target);
						}
					}
				}
			}
		}
	}
	
	private void showItem(final AppSession msg) {
		this.item = msg;
		this.clear();
		final int width = AppHost.getInstance().screenManager.getWidth() - super.fullBounds.getScrollBarWidth() - 8;
		Surface image;
		// A payload that fails to decode is treated like no payload, so the text gets the full
		// width.
		if (this.item.payload == null) {
			image = null;
		} else {
			try {
				image = Util.decodeImage(this.item.payload);
			} catch (final IOException e) {
				image = null;
			}
		}
		final int imageSize = DetailScreen.thumbnailSize();
		int textWidth;
		if (image == null) {
			textWidth = width;
		} else {
			// With width 232, size 36 and itemGap 2, the text gets 232 - 4 - 36 - 4 = 188.
			textWidth = width - 4 - imageSize - 2 * super.itemGap;
		}
		final String title = this.item.resolveLocale();
		final TextBlock header = new TextBlock(textWidth, Util.trimAll(new String[]{
				title, this.item.getTypeTag(), this.item.getDeviceTag()
			}), new Font2[]{
				DetailScreen.textFont()
			});
		this.addItemAt(header, 64);
		if (image != null) {
			final ImageItem imageItem = new ImageItem(image);
			imageItem.preferredWidth = width;
			imageItem.align = 8;
			this.addItemAt(imageItem, 68);
		}
		final ContactPicker picker = (ContactPicker) super.screen.getScreen(0x02);
		for (int group = 0; group < DetailScreen.fieldGroups.length; ++group) {
			final String[] types = DetailScreen.fieldGroups[group];
			final Vector fields = FormView.filterByNames(this.item.children, types);
			if (!fields.isEmpty()) {
				this.addGap(0x0006);
			}
			for (int index = 0; index < fields.size(); ++index) {
				final AppSession field = (AppSession) fields.elementAt(index);
				final String type = field.type;
				String caption;
				// The captions for e and a come from getLabelText, for p, m, f and b from
				// getTitle, and for the remaining listed type, i, from getDescription.
				if ("e".equals(type) || "a".equals(type)) {
					caption = FormView.getLabelText(field, picker);
				} else {
					if ("p".equals(type) || "m".equals(type) || "f".equals(type) || "b".equals(type)) {
						caption = FormView.getTitle(field, picker);
					} else {
						caption = FormView.getDescription(field, picker);
					}
				}
				final String lowerCaption = caption.toLowerCase();
				int notAddress;
				if (!"a".equals(field.type)) {
					notAddress = 1;
				} else {
					notAddress = 0;
				}
				// The first field of a group gets only the group gap. Later ones get 6 before an
				// address and 1 otherwise, even if their value turns out empty.
				if (index > 0) {
					int gap;
					if (notAddress == 0) {
						gap = 6;
					} else {
						gap = 1;
					}
					addGap(gap);
				}
				final String value = field.value;
				if (!Util.isEmpty(value)) {
					int captionWidth = 0;
					if (!Util.isEmpty(lowerCaption)) {
						// The caption is capped at half the width, and the value gets the rest
						// minus itemGap. For example, width 200 and a 130 px caption give the
						// caption 100 and the value 100 - itemGap.
						captionWidth = Math.min(FormView.stringWidth(FontCache.getBoldFont(), lowerCaption), width / 2);
					}
					super.addItem(createItem(value, width - captionWidth - super.itemGap));
					if (!Util.isEmpty(lowerCaption)) {
						final TextLabel captionLabel = new TextLabel(lowerCaption, FontCache.getBoldFont(), 10066329);
						captionLabel.layout(captionWidth);
						captionLabel.alignment = 4;
						int anchor;
						if (notAddress == 0) {
							anchor = 0x0002;
						} else {
							anchor = 4;
						}
						this.addItemAt(captionLabel, anchor);
					}
				}
			}
		}
		final Vector notes = new Vector();
		this.item.collectByType("n", notes);
		// Only the first n field is shown, under the picker's n label.
		if (!notes.isEmpty()) {
			addGap(6);
			final String notesCaption = picker.getLabel("n").toLowerCase();
			final TextLabel notesLabel = new TextLabel(notesCaption, FontCache.getBoldFont(), 10066329);
			notesLabel.alignment = 4;
			super.addItem(notesLabel);
			super.addItem(this.createItem(((AppSession) notes.elementAt(0)).value, width));
		}
		// actionLink exists only with an e field. It spans the screen width less the scroll bar,
		// without the 8 px margin used above.
		if (this.item.containsChild("e")) {
			this.actionLink = new HyperLink(DetailScreen.detailLabel, FontCache.getBoldFont(), 1);
			final int linkWidth = super.screen.getWidth() - super.fullBounds.getScrollBarWidth();
			this.actionLink.fitToWidth(linkWidth);
			this.actionLink.setListener(this);
			addGap(6);
			super.addItem(this.actionLink);
		}
		// focus the first link
		for (int index = 0; index < this.size(); index++) {
			if (this.getItem(index) instanceof HyperLink) {
				this.setFocusIndex(index);
				break;
			}
		}
		this.markDirty();
		AppHost.getInstance().screenManager.repaint();
	}
}
