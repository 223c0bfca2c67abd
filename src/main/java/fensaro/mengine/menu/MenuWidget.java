/*
 * Builds, lays out and paints a tree of menu widgets: a root with fixed bounds, plus stacks,
 * weighted columns and rows, fillers, images, text and sprites, linked through first-child and
 * next-sibling references. Each widget is created reflectively. Its kind-specific integers and
 * objects live in ranges of two class-wide slot arrays, which createRoot resets, so only the
 * latest tree's slots hold their values. Setters call invalidate, which flags the root; paint then
 * runs layout, where the root drives three recursive passes. Pass 1 measures natural sizes and
 * expansion weights bottom-up, pass 2 hands assigned sizes down, and pass 3 positions children
 * top-down before painting dispatches on kind.
 */
package fensaro.mengine.menu;

import fensaro.mengine.AnimatedSprite;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.TextRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuWidget {
	/**
	 * Class every widget is instantiated from. It is loaded by name once and left null when
	 * forName throws, in which case instantiate returns null for every widget.
	 */
	protected static Class implClass;

	static {
		Class candidate;
		try {
			candidate = Class.forName("fensaro.mengine.menu.TextMenu");
		} catch (Exception e) {
			candidate = null;
		}
		implClass = candidate;
	}

	/**
	 * Holds up to 60 widgets handed back through recycle; widgets beyond that count are not
	 * stored.
	 */
	private static MenuWidget[] pool = new MenuWidget[60];
	private static int poolSize = 0;

	/**
	 * The offset of 8 sends these kinds to layoutGeneric and paintChildren. getChildKind undoes it:
	 * createChild(2, ...) gives kind 10 and child kind 2.
	 */
	protected static MenuWidget createChild(int kind, MenuWidget parent, int ints, int refs) {
		return instantiate(kind + 8, parent, ints, refs);
	}

	/**
	 * Creates an instance of implClass and links it under the parent's anchor. Any exception
	 * during creation or initialization, including one from a null implClass, yields null rather
	 * than propagating.
	 */
	private static MenuWidget instantiate(int kind, MenuWidget parent, int ints, int refs) {
		MenuWidget widget = null;
		try {
			widget = (MenuWidget) implClass.newInstance();
			widget.initialize(kind, parent, (short) ints, (short) refs);
		} catch (Exception e) {
			widget = null;
		}
		return widget;
	}

	/**
	 * Recurses along both the first-child and next-sibling chains, so releasing a widget also
	 * recycles every later sibling and all their descendants. Links, image and painter are cleared
	 * on each widget, while parent is cleared only for widgets that fit in the pool.
	 */
	protected static void recycle(MenuWidget widget) {
		if (poolSize < 60) {
			pool[poolSize++] = widget;
			widget.parent = null;
		}
		if (widget.firstChild != null) {
			recycle(widget.firstChild);
			widget.firstChild = null;
		}
		if (widget.nextSibling != null) {
			recycle(widget.nextSibling);
			widget.nextSibling = null;
		}
		widget.image = null;
		widget.painter = null;
	}

	/**
	 * The anchor is where new children attach. initialize links a child under parent.anchor, which
	 * starts as the widget itself, so setAnchor lets one widget route its children into another.
	 */
	protected final MenuWidget getAnchor() {
		return anchor;
	}

	protected final void setAnchor(MenuWidget a) {
		anchor = a;
	}

	protected final MenuWidget getFirstChild() {
		return firstChild;
	}

	public static void release(MenuWidget widget) {
		if (widget != null) {
			recycle(widget);
		}
	}

	public final int getChildKind() {
		return kind - 8;
	}

	protected final MenuWidget getNextSibling() {
		return nextSibling;
	}

	/**
	 * Steps index times along the sibling chain. An index past the last child gives null, and a
	 * zero or negative index gives the first child.
	 */
	protected final MenuWidget getChild(int index) {
		MenuWidget child = firstChild;
		int i = 0;
		while (i < index) {
			if (child != null) {
				child = child.nextSibling;
			}
			i++;
		}
		return child;
	}

	public final int getPosX() {
		return posX;
	}

	public final int getPosY() {
		return posY;
	}

	/**
	 * Natural or assigned size plus both margins, truncated to 16 bits like every stored
	 * dimension.
	 */
	public final int getTotalWidth() {
		return (short) (width + marginLeft + marginRight);
	}

	public final int getTotalHeight() {
		return (short) (height + marginTop + marginBottom);
	}

	/**
	 * Only 0 and 1 are accepted; any other value leaves stretch unchanged but still flags the root
	 * for layout.
	 */
	public final void setStretch(int stretch) {
		if (stretch == 0 || stretch == 1) {
			this.stretch = (short) stretch;
		}

		invalidate();
	}

	/**
	 * Places this child horizontally inside the parent's content box, starting from floor. LEFT is
	 * tested before HCENTER and RIGHT, and with none of the three bits set, posX keeps its old
	 * value. Example: floor 10, parent width 100, parent marginLeft 5 and total width 40 with
	 * HCENTER give 10 + 30 + 5 = 45. A parent is required, so this is only called on children.
	 */
	private final void alignX(short floor) {
		if ((gravity & Graphics.LEFT) != 0) {
			posX = (short) (floor + parent.marginLeft);
			return;
		}

		if ((gravity & Graphics.HCENTER) != 0) {
			posX = (short) (floor + ((parent.width - getTotalWidth()) / 2) + parent.marginLeft);
			return;
		}

		if ((gravity & Graphics.RIGHT) != 0) {
			posX = (short) (floor + (parent.width - getTotalWidth()) + parent.marginLeft);
		}
	}

	/**
	 * Vertical counterpart of alignX, testing TOP, then VCENTER, then BOTTOM against the parent's
	 * height and marginTop.
	 */
	private final void alignY(short roof) {
		if ((gravity & Graphics.TOP) != 0) {
			posY = (short) (roof + parent.marginTop);
			return;
		}

		if ((gravity & Graphics.VCENTER) != 0) {
			posY = (short) (roof + ((parent.height - getTotalHeight()) / 2) + parent.marginTop);
			return;
		}

		if ((gravity & Graphics.BOTTOM) != 0) {
			posY = (short) (roof + (parent.height - getTotalHeight()) + parent.marginTop);
		}
	}

	public final void setMargins(int left, int right, int top, int bottom) {
		marginLeft = (short) left;
		marginRight = (short) right;
		marginTop = (short) top;
		marginBottom = (short) bottom;
		invalidate();
	}

	public final void setMarginBottom(int bottom) {
		marginBottom = (short) bottom;
		invalidate();
	}

	public final void setMarginTop(int top) {
		marginTop = (short) top;
		invalidate();
	}

	public final void setMarginRight(int right) {
		marginRight = (short) right;
		invalidate();
	}

	public final void setMarginLeft(int left) {
		marginLeft = (short) left;
		invalidate();
	}

	/**
	 * Inside a column (kind 3) the vertical bits are replaced by TOP, and inside a row (kind 4)
	 * the horizontal bits by LEFT. Those containers pass a running cursor as roof or floor, so
	 * each child is placed at the cursor instead of being centred in the whole container.
	 */
	public final void setGravity(int gravity) {
		if (parent != null) {
			switch (parent.kind) {
			case 3:
				gravity = (gravity & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
				break;
			case 4:
				gravity = (gravity & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) | Graphics.LEFT;
				break;
			default:
				break;
			}
		}

		this.gravity = gravity;
		invalidate();
	}

	/**
	 * Walks to the top of the tree and flags only the root, since layout does work only there.
	 */
	public final void invalidate() {
		MenuWidget root;
		for (root = this; root.parent != null; root = root.parent) {
		}

		root.needsLayout = true;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(boolean visible) {
		this.visible = visible;
		invalidate();
	}

	public final int getTag() {
		return tag;
	}

	public final boolean isDirty() {
		return dirty;
	}

	/**
	 * Pass 1 clears sizes, weights and assignments before measuring, so values from an earlier
	 * layout never carry over. The parent fills assignedWidth and assignedHeight after that and
	 * before calling pass 2. Kinds 8 and above, made by createChild, fall to layoutGeneric, and
	 * 255 takes no layout.
	 */
	protected final void runPass(int pass) {
		if (pass == 1) {
			width = 0;
			height = 0;
			expandX = 0;
			expandY = 0;
			assignedWidth = 0;
			assignedHeight = 0;
		}

		switch (kind) {
		case 0:
			layoutAbsolute(pass);
			return;
		case 1:
			layoutStack(pass);
			return;
		case 2:
			layoutFiller(pass);
			return;
		case 3:
			layoutWeightedColumn(pass);
			return;
		case 4:
			layoutWeightedRow(pass);
			return;
		case 5:
			layoutImage(pass);
			return;
		case 6:
			layoutText(pass);
			return;
		case 7:
			layoutCustom(pass);
			return;
		case 255:
			return;
		default:
			layoutGeneric(pass);
		}
	}

	/**
	 * Does nothing on a non-root widget. needsLayout is cleared before the passes, so an
	 * invalidate raised during them, such as wrapped text changing size in pass 3, triggers one
	 * more round; at most two rounds run per call.
	 */
	public final void layout() {
		if (parent == null) {
			int pass = 0;
			while (needsLayout && pass < 2) {
				needsLayout = false;
				runPass(1);
				runPass(2);
				runPass(3);
				pass++;
			}
		}
	}

	/**
	 * An invisible widget skips painting itself and its whole subtree, yet layout still measures
	 * it, so it keeps occupying space.
	 */
	public final void paint(Graphics g) {
		layout();
		if (visible) {
			switch (kind) {
			case 0:
				paintAbsolute(g);
				return;
			case 1:
				paintStacked(g);
				return;
			case 2:
				paintFiller(g);
				return;
			case 3:
				paintColumn(g);
				return;
			case 4:
				paintRow(g);
				return;
			case 5:
				drawImage(g);
				return;
			case 6:
				drawText(g);
				return;
			case 7:
				paintCustom(g);
				return;
			case 255:
				fillBackdrop(g);
				break;
			default:
				paintChildren(g);
				return;
			}
		}
	}

	/**
	 * Rectangle and colour drawn for kind 255, shared by all such widgets.
	 */
	private static int fillX = 0;
	private static int fillY = 0;
	private static int fillW = 0;
	private static int fillH = 0;
	private static int fillColor = 0;

	private static void fillBackdrop(Graphics g) {
		g.setColor(fillColor);
		g.fillRect(fillX, fillY, fillW, fillH);
	}

	private int kind;
	private MenuWidget parent;
	private MenuWidget anchor;
	private MenuWidget firstChild;
	private MenuWidget nextSibling;
	private boolean dirty = false;
	/**
	 * Meaningful only on the root: set by invalidate and setBounds, cleared by layout.
	 */
	private boolean needsLayout;

	/**
	 * Top-left of the margin box, set by the parent's alignX and alignY in pass 3; content is
	 * drawn at pos plus marginLeft and marginTop.
	 */
	private short posX;
	private short posY;
	private short width;
	private short height;
	private short stretch;
	/**
	 * Weight reported to the parent in pass 1. Zero keeps the natural size on that axis; a
	 * positive value asks for an assigned size, and in columns and rows it is the child's share of
	 * spare space.
	 */
	private short expandX;
	private short expandY;
	/**
	 * Size the parent hands down in pass 2; cleared in pass 1.
	 */
	private short assignedWidth;
	private short assignedHeight;

	private short marginLeft;
	private short marginRight;
	private short marginTop;
	private short marginBottom;

	private int gravity;
	private boolean visible;
	private int tag;

	/**
	 * Next free index in each shared store; createRoot sets both back to zero.
	 */
	private static short intCursor = 0;
	private static short refCursor = 0;
	private static short intStoreSize = 4096;
	private static short refStoreSize = 128;
	// Shared slot storage; each widget reserves a range of it in initialize()
	private static int[] intStore = new int[intStoreSize];
	private static Object[] refStore = new Object[refStoreSize];

	/**
	 * Start of this widget's reserved range. It stays -32768 when the stores had no room, so any
	 * slot access then indexes below zero and throws ArrayIndexOutOfBoundsException.
	 */
	private short intBase;
	private short refBase;

	/**
	 * New widgets are appended at the end of the sibling chain, so children lay out and paint in
	 * creation order. The strict < test refuses a range ending exactly at the store size: with
	 * intCursor 4090, a request for 6 ints fails because 4096 is not below 4096.
	 */
	private void initialize(int kind, MenuWidget parent, short intSpace, short refSpace) {
		this.kind = kind;
		anchor = this;

		if (parent != null) {
			this.parent = parent.anchor;
			if (this.parent.firstChild == null) {
				this.parent.firstChild = this;
			} else {
				MenuWidget cursor = this.parent.firstChild;
				while (cursor.nextSibling != null) {
					cursor = cursor.nextSibling;
				}
				cursor.nextSibling = this;
			}
		}

		// Runs after the parent is linked, so a child of a column or row gets its gravity
		// constrained, for example to HCENTER|TOP in a column.
		setGravity(Graphics.HCENTER | Graphics.VCENTER);
		visible = true;
		intBase = -32768;
		refBase = -32768;

		if (intCursor + intSpace < intStoreSize && refCursor + refSpace < refStoreSize) {
			intBase = intCursor;
			refBase = refCursor;
			intCursor += intSpace;
			refCursor += refSpace;
		}
	}

	/**
	 * Offsets are not checked against the reserved count. Columns and rows use slot 0, and text
	 * widgets use slots 1 to 3.
	 */
	protected final int getIntSlot(int offset) {
		return intStore[intBase + offset];
	}

	protected final void setIntSlot(int offset, int value) {
		intStore[intBase + offset] = value;
	}

	protected final void setRefSlot(int offset, Object value) {
		refStore[refBase + offset] = value;
	}

	protected final void addIntSlot(int offset, int delta) {
		intStore[intBase + offset] += delta;
	}

	/**
	 * Zeroing the cursors and both stores means slot ranges of widgets created earlier are given
	 * out again, so their slot values can no longer be relied on. The root is kind 0 and reserves
	 * no slots.
	 */
	public static MenuWidget createRoot(int x, int y, int width, int height) {
		intCursor = 0;
		refCursor = 0;

		for (int i = 0; i < intStoreSize; i++) {
			intStore[i] = 0;
		}
		for (int i = 0; i < refStoreSize; i++) {
			refStore[i] = null;
		}

		MenuWidget root = instantiate(0, null, 0, 0);
		root.setBounds(x, y, width, height);
		return root;
	}

	/**
	 * layoutAbsolute reads these bounds: the size in pass 1, and the root's position in pass 3.
	 */
	private void setBounds(int x, int y, int width, int height) {
		boundsX = (short) x;
		boundsY = (short) y;
		boundsW = (short) width;
		boundsH = (short) height;
		needsLayout = true;
	}

	private short boundsX;
	private short boundsY;
	private short boundsW;
	private short boundsH;

	public static MenuWidget createStack(MenuWidget parent) {
		MenuWidget widget = instantiate(1, parent, 0, 0);
		widget.resetStackStretch();
		return widget;
	}

	public static MenuWidget createFiller(MenuWidget parent) {
		MenuWidget widget = instantiate(2, parent, 0, 0);
		return widget;
	}

	/**
	 * Reserves one int slot, which layout uses for the total expansion weight of the children.
	 */
	public static MenuWidget createColumn(MenuWidget parent) {
		MenuWidget widget = instantiate(3, parent, 1, 0);
		widget.resetColumnStretch();
		return widget;
	}

	public static MenuWidget createRow(MenuWidget parent) {
		MenuWidget widget = instantiate(4, parent, 1, 0);
		widget.resetRowStretch();
		return widget;
	}

	private void resetStackStretch() {
		stretch = 0;
	}

	private void resetColumnStretch() {
		stretch = 0;
	}

	private void resetRowStretch() {
		stretch = 0;
	}

	public static MenuWidget createImage(MenuWidget parent, int address) {
		MenuWidget widget = instantiate(5, parent, 0, 0);
		widget.loadImage(address);
		return widget;
	}

	public static MenuWidget createTextSimple(MenuWidget parent, int key) {
		return createText(parent, key, 0, false);
	}

	public static MenuWidget createTextFromTable(MenuWidget parent, int key, int table) {
		return createText(parent, key, table, false);
	}

	/**
	 * Int slots: 1 holds the text id, 2 the font, 3 the centred flag. A table of 0 passes 256 as
	 * the base to setTextKey.
	 */
	public static MenuWidget createText(MenuWidget parent, int key, int table, boolean center) {
		MenuWidget widget = instantiate(6, parent, 4, 0);

		if (table == 0) {
			widget.setTextKey(256, key);
		} else {
			widget.setTextKey(table, key);
		}

		// A value of 1 in slot 3 makes layoutText wrap and re-measure the text in pass 3.
		widget.setIntSlot(3, center ? 1 : 0);
		widget.setFontId(1);
		return widget;
	}

	public static MenuWidget createCustom(MenuWidget parent, AnimatedSprite sprite) {
		MenuWidget widget = instantiate(7, parent, 0, 0);
		widget.painter = sprite;
		return widget;
	}

	/**
	 * Unlike setTextKey, this does not invalidate, so a size change shows only after some other
	 * call flags the root.
	 */
	public final void setTextId(int address) {
		setIntSlot(1, address);
	}

	public final void setTextKey(int base, int entryIndex) {
		setTextId(TextRenderer.getIndexedAddress(base, entryIndex));
		invalidate();
	}

	public final void setFont(int font) {
		setFontId(font);
	}

	public final void setFontId(int font) {
		setIntSlot(2, font);
		invalidate();
	}

	/**
	 * Only the first child is laid out. Example: bounds of 240 by 320 with margins of 10 give
	 * content of 220 by 300, and an expanding child is assigned that whole size in pass 2. In pass
	 * 3 the root's position becomes boundsX and boundsY before the child is aligned inside.
	 */
	private void layoutAbsolute(int pass) {
		switch (pass) {
		case 1:
			width = (short) (boundsW - marginLeft - marginRight);
			height = (short) (boundsH - marginTop - marginBottom);
			if (firstChild != null) {
				firstChild.runPass(1);
			}
			break;
		case 2:
			if (firstChild != null) {
				if (firstChild.expandY > 0) {
					firstChild.assignedHeight = height;
				}
				if (firstChild.expandX > 0) {
					firstChild.assignedWidth = width;
				}
				firstChild.runPass(2);
			}
			break;
		case 3:
			if (parent == null) {
				posX = boundsX;
				posY = boundsY;
			}
			if (firstChild != null) {
				firstChild.alignX(posX);
				firstChild.alignY(posY);
				firstChild.runPass(3);
			}
			break;
		}
	}

	private void paintAbsolute(Graphics g) {
		if (firstChild != null) {
			firstChild.paint(g);
		}
	}

	/**
	 * Children overlap in one box. With stretch 0 the box is the largest child's total size; with
	 * stretch 1 it reports zero in pass 1 and takes the parent's assigned size in pass 2.
	 */
	private void layoutStack(int pass) {
		switch (pass) {
		case 1:
			expandX = stretch;
			expandY = stretch;
			for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
				child.runPass(1);
				if (stretch == 0) {
					width = (short) Math.max(width, child.getTotalWidth());
					height = (short) Math.max(height, child.getTotalHeight());
				}
			}
			break;
		case 2:
			if (stretch > 0) {
				width = assignedWidth;
				height = assignedHeight;
			}

			for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
				if (child.expandX > 0) {
					// Every expanding child is given the full box, not a share.
					child.assignedWidth = width;
				}
				if (child.expandY > 0) {
					child.assignedHeight = height;
				}
				child.runPass(2);
			}
			break;
		case 3:
			for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
				child.alignX(posX);
				child.alignY(posY);
				child.runPass(3);
			}
		}
	}

	private void paintStacked(Graphics g) {
		for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
			child.paint(g);
		}
	}

	/**
	 * Always expands on both axes and ignores its child's size, so it takes exactly what the
	 * parent assigns. Inside a column its natural height is 0, so it receives only its weighted
	 * share of spare height.
	 */
	private void layoutFiller(int pass) {
		switch (pass) {
		case 1:
			expandX = 1;
			expandY = 1;
			if (firstChild != null) {
				firstChild.runPass(1);
			}
			break;
		case 2:
			width = assignedWidth;
			height = assignedHeight;
			if (firstChild != null) {
				if (firstChild.expandX > 0) {
					firstChild.assignedWidth = width;
				}
				if (firstChild.expandY > 0) {
					firstChild.assignedHeight = height;
				}
				firstChild.runPass(2);
			}
			break;
		case 3:
			if (firstChild != null) {
				firstChild.alignX(posX);
				firstChild.alignY(posY);
				firstChild.runPass(3);
			}
			break;
		}
	}

	private void paintFiller(Graphics g) {
		MenuWidget child = firstChild;
		if (child != null) {
			child.paint(g);
		}
	}

	/**
	 * Children are stacked top to bottom. Slot 0 totals the children's expandY weights, and any
	 * weight makes the column report expandY 1 so that its parent assigns it a height.
	 */
	private void layoutWeightedColumn(int pass) {
		switch (pass) {
		case 1:
			setIntSlot(0, 0);
			expandX = stretch;
			for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
				child.runPass(1);
				if (child.expandY > 0) {
					expandY = 1;
					addIntSlot(0, child.expandY);
				}

				if (expandX == 0) {
					width = (short) Math.max(width, child.getTotalWidth());
				}

				height += child.getTotalHeight();
			}
			break;
		case 2:
			int extraHeight = 0;

			if (expandX > 0) {
				width = assignedWidth;
			}

			// Example: assigned height 100, natural height 40 and weights 1 and 2 give a spare 60
			// / 3 = 20, so the children gain 20 and 40 pixels. Integer division drops the
			// remainder, so a spare of 61 still gives 20 per weight unit and one pixel stays
			// unused. A smaller assignment never shrinks the column.
			if (getIntSlot(0) > 0) {
				extraHeight = Math.max(0, assignedHeight - height);
				extraHeight /= getIntSlot(0);
				height = (short) Math.max(height, assignedHeight);
			}

			for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
				if (child.expandX > 0) {
					child.assignedWidth = width;
				}
				if (child.expandY > 0) {
					// Based on the child's height without margins, because the child adds its
					// margins back in getTotalHeight.
					child.assignedHeight = (short) (child.height + extraHeight * child.expandY);
				}
				child.runPass(2);
			}
			break;
		case 3:
			MenuWidget child = firstChild;
			// Running cursor: each child is placed at it, since TOP gravity is forced for column
			// children, and the cursor then advances by that child's total height.
			short y = posY;
			while (child != null) {
				child.alignX(posX);
				child.alignY(y);
				y += child.getTotalHeight();
				child.runPass(3);
				child = child.nextSibling;
			}
			break;
		}
	}

	private void paintColumn(Graphics g) {
		for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
			child.paint(g);
		}
	}

	/**
	 * Mirror of layoutWeightedColumn along the horizontal axis: widths are summed, heights take
	 * the maximum, and slot 0 totals the children's expandX weights.
	 */
	private void layoutWeightedRow(int pass) {
		switch (pass) {
		case 1:
			setIntSlot(0, 0);
			expandY = stretch;
			for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
				child.runPass(1);
				if (child.expandX > 0) {
					expandX = 1;
					addIntSlot(0, child.expandX);
				}
				width += child.getTotalWidth();
				if (expandY == 0) {
					height = (short) Math.max(height, child.getTotalHeight());
				}
			}
			break;
		case 2:
			int extraWidth = 0;

			if (expandY > 0) {
				height = assignedHeight;
			}

			if (getIntSlot(0) > 0) {
				extraWidth = Math.max(0, assignedWidth - width);
				extraWidth /= getIntSlot(0);
				width = (short) Math.max(width, assignedWidth);
			}

			for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
				if (child.expandX > 0) {
					child.assignedWidth = (short) (child.width + extraWidth * child.expandX);
				}
				if (child.expandY > 0) {
					child.assignedHeight = height;
				}
				child.runPass(2);
			}
			break;
		case 3:
			MenuWidget child = firstChild;
			short x = posX;
			while (child != null) {
				child.alignX(x);
				child.alignY(posY);
				x += child.getTotalWidth();
				child.runPass(3);
				child = child.nextSibling;
			}
			break;
		}
	}

	private void paintRow(Graphics g) {
		for (MenuWidget child = firstChild; child != null; child = child.nextSibling) {
			child.paint(g);
		}
	}

	private Image image;

	private void loadImage(int address) {
		image = TextRenderer.getImage(address);
	}

	/**
	 * Size is the image's pixel size; passes 2 and 3 need nothing because the parent positions the
	 * widget.
	 */
	private void layoutImage(int pass) {
		switch (pass) {
		case 1:
			width = (short) image.getWidth();
			height = (short) image.getHeight();
		}
	}

	private void drawImage(Graphics g) {
		// Anchor 0 means TOP|LEFT in MIDP, so the image's corner sits at the content origin.
		g.drawImage(image, posX + marginLeft, posY + marginTop, 0);
	}

	/**
	 * measureStringById writes width to index 0 and height to index 1; the buffer is shared by all
	 * text widgets.
	 */
	private static int[] sizeBuffer = new int[2];

	/**
	 * Each measurement selects this widget's font and afterwards restores the previously current
	 * slot, leaving TextRenderer's selection as it was.
	 */
	private void layoutText(int pass) {
		int previousSlot;
		int fontId;
		int textId;

		switch (pass) {
		case 1:
			previousSlot = TextRenderer.getCurrentSlot();
			fontId = getIntSlot(2);
			TextRenderer.selectFont(fontId);
			textId = getIntSlot(1);
			TextRenderer.measureStringById(textId, sizeBuffer);
			width = (short) sizeBuffer[0];
			height = (short) sizeBuffer[1];
			TextRenderer.selectFont(previousSlot);
			break;
		case 2:
			break;
		case 3:
			// Wrapping uses the width from posX to GameCanvas.getScreenWidth(), for example 240 −
			// 40 = 200 at posX 40. If the wrapped size differs from pass 1, invalidate makes the
			// root's layout loop run again with the new measurement.
			if (getIntSlot(3) == 1) {
				previousSlot = TextRenderer.getCurrentSlot();
				fontId = getIntSlot(2);
				TextRenderer.selectFont(fontId);
				textId = getIntSlot(1);
				TextRenderer.wrapTextById(textId, GameCanvas.getScreenWidth() - posX);
				TextRenderer.measureStringById(textId, sizeBuffer);
				if (sizeBuffer[0] != width || sizeBuffer[1] != height) {
					invalidate();
				}
				TextRenderer.selectFont(previousSlot);
			}
			break;
		}
	}

	private void drawText(Graphics g) {
		int previousSlot = TextRenderer.getCurrentSlot();
		int fontId = getIntSlot(2);
		TextRenderer.selectFont(fontId);
		TextRenderer.drawStringById(g, getIntSlot(1), posX + marginLeft, posY + marginTop, 0);
		TextRenderer.selectFont(previousSlot);
	}

	private AnimatedSprite painter;

	/**
	 * Size comes from the sprite's frame. Pass 3 moves the sprite to the content origin, so
	 * paintCustom draws it where it already is.
	 */
	private void layoutCustom(int pass) {
		switch (pass) {
		case 1:
			width = (short) painter.getFrameWidth();
			height = (short) painter.getFrameHeight();
			break;
		case 2:
			break;
		case 3:
			painter.setPosition(posX + marginLeft, posY + marginTop);
			break;
		}
	}

	private void paintCustom(Graphics g) {
		painter.draw(g);
	}

	/**
	 * Hook for subclasses, called by layoutGeneric with 0 at the start of pass 1, 1 at the end of
	 * pass 2 and 2 at the end of pass 3.
	 */
	protected void onLayoutPass(int pass) {
	}

	/**
	 * Wraps a single first child. Pass 1 reports the child's total size and copies its expansion
	 * flags, pass 2 grows (never shrinks) to an assigned size and gives an expanding child the
	 * whole size, and pass 3 aligns the child.
	 */
	private final void layoutGeneric(int pass) {
		switch (pass) {
		case 1:
			onLayoutPass(0);
			if (firstChild != null) {
				firstChild.runPass(1);
				if (firstChild.expandX > 0) {
					expandX = 1;
				}
				if (firstChild.expandY > 0) {
					expandY = 1;
				}
				width = (short) firstChild.getTotalWidth();
				height = (short) firstChild.getTotalHeight();
			}
			break;
		case 2:
			if (expandX != 0) {
				width = (short) Math.max(width, assignedWidth);
			}
			if (expandY != 0) {
				height = (short) Math.max(height, assignedHeight);
			}
			if (firstChild != null) {
				if (firstChild.expandX > 0) {
					firstChild.assignedWidth = width;
				}
				if (firstChild.expandY > 0) {
					firstChild.assignedHeight = height;
				}
				firstChild.runPass(2);
			}
			onLayoutPass(1);
			break;
		case 3:
			if (firstChild != null) {
				firstChild.alignX(posX);
				firstChild.alignY(posY);
				firstChild.runPass(3);
			}
			onLayoutPass(2);
		}
	}

	/**
	 * Paints only the first child; subclasses may override this for kinds that reach it.
	 */
	protected void paintChildren(Graphics g) {
		MenuWidget child = firstChild;
		if (child != null) {
			child.paint(g);
		}
	}
}
