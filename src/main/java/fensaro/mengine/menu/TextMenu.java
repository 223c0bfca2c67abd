package fensaro.mengine.menu;

import fensaro.TopTrumpsCanvas;
import fensaro.mengine.GameCanvas;
import fensaro.mengine.TextRenderer;

import javax.microedition.lcdui.Graphics;

/**
 * Menu widget variants: layers, items, scrolling containers and a multi-tap
 * text field.
 */
public final class TextMenu extends MenuWidget {

    private final static int PASS_AFTER_POSITIONING = 2;
    /**
     * Number of items that fit into the visible area of the last scrolled
     * container.
     */
    private static int itemsPerPage = 0;
    private static int normalColor = 1;
    private static int focusColor = 2;
    
    static {
        try {
            // Looked up by name, so the string must match this class's package and name. If the
            // lookup fails, implClass stays null.
            implClass = Class.forName("fensaro.mengine.menu.TextMenu");
        } catch (Exception e) {
            implClass = null;
        }
    }

    protected final void onLayoutPass(int pass) {
        // The child kind is the type number passed to createChild: 1 layer, 2 item, 5 container, 6 text
        // field.
        switch (getChildKind()) {
        case 0:
            return;
        case 1:
            onLayerLayoutPass(pass);
            return;
        case 2:
            return;
        case 3:
            return;
        case 4:
            return;
        case 5:
            onContainerLayoutPass(pass);
            return;
        }
    }

    protected final void paintChildren(Graphics g) {
        switch (getChildKind()) {
        case 0:
            paintBackdrop(g);
            return;
        case 1:
            paintLayer(g);
            return;
        case 2:
            paintItem(g);
            return;
        case 3:
            paintBand(g);
            return;
        case 4:
            paintBox(g);
            return;
        case 5:
            paintContainer(g);
            return;
        case 6:
            paintTextField(g);
            return;
        }
    }

    /// Backdrop methods

    private final void paintBackdrop(Graphics g) {
        getChild(0).paint(g);
    }

    /// Layer methods
    
    /**
     * @param parent
     *            A parent container
     * @return a newly created Layer widget
     */
    private static MenuWidget createLayer(MenuWidget parent) {
        MenuWidget childContainer;
        MenuWidget childAnchor;

        childAnchor = createColumn(childContainer = createChild(1,
                parent, 1, 0));

        childContainer.setAnchor(childAnchor);

        return childContainer;
    }

    /**
     * Set font color for items that are not selected.
     */
    public static void setNormalColor(int color) {
        normalColor = color;
    }

    /**
     * Set font color for the selected item.
     */
    public static void setFocusColor(int color) {
        focusColor = color;
    }

    /**
     * Set font colors of the previously and the currently selected item, and
     * store the current index.
     */
    private void setSelection(int currentIndex) {
    	// Slot 0 holds the previously selected index. The old item is reset before the new one is
    	// highlighted, so reselecting the same index still ends in the focus color.
    	MenuWidget parent = getChild(0);
        int prevIndex = getIntSlot(0);
		MenuWidget prevIteration = parent.getChild(prevIndex);
        if (prevIteration != null) {
            prevIteration.setFont(normalColor);
            prevIteration.setMargins(0, 0, 0, 0);
        }
        MenuWidget curIteration = parent.getChild(currentIndex);
        if (curIteration != null) {
        	curIteration.setFont(focusColor);
        	curIteration.setMargins(0, 0, 0, 0);
        }

        setIntSlot(0, currentIndex);
    }

    private final void onLayerLayoutPass(int pass) {
        // Only on pass 0: all children are reset to the normal color, then the stored selection
        // gets the focus color again.
        if (pass == 0) {
            MenuWidget parent = getChild(0);

            MenuWidget iter;
            for (iter = parent.getFirstChild(); iter != null; iter = iter.getNextSibling()) {
                iter.setFont(normalColor);
                iter.setGravity(Graphics.LEFT);
            }

            MenuWidget current = parent.getChild(getIntSlot(0));
            if (current != null) {
            	current.setFont(focusColor);
            }
        }
    }

    private final void paintLayer(Graphics g) {
        MenuWidget parent = getChild(0);

        parent.paint(g);
    }

    /// Item methods

    /**
     * Item - container rendering a box around its content.
     */
    public static MenuWidget createItem(MenuWidget parent) {
        MenuWidget childContainer;
        MenuWidget childAnchor;

        childAnchor = createFiller(childContainer = createChild(2,
                parent, 2, 0));

        childContainer.setAnchor(childAnchor);

        return childContainer;
    }

    public final int getX() {
        return getIntSlot(0);
    }

    public final int getY() {
        return getIntSlot(1);
    }

    public final void setPosition(int x, int y) {
        setIntSlot(0, x);
        setIntSlot(1, y);
    }

    public final void moveBy(int offsetX, int offsetY) {
        int x = getIntSlot(0);
        int y = getIntSlot(1);
        setIntSlot(0, x - offsetX);
        setIntSlot(1, y - offsetY);
    }

    private final void paintItem(Graphics g) {
        // The clip is saved first and restored last, and each translate is undone before the clip
        // is restored. Otherwise the scroll offset and clip would leak into sibling painting.
        int currentX = TextRenderer.getClipX(g);
        int currentY = TextRenderer.getClipY(g);
        int currentWidth = TextRenderer.getClipWidth();
        int currentHeight = TextRenderer.getClipHeight();

        int offsetX = getIntSlot(0);
        int offsetY = getIntSlot(1);

        TextRenderer.setClipRect(g, getPosX(), getPosY(), getTotalWidth(),
                getTotalHeight());
        // Slots 0 and 1 are the scroll offset. An offset y of 40 draws the content 40 pixels
        // higher.
        g.translate(-offsetX, -offsetY);
        getFirstChild().paint(g);
        g.translate(offsetX, offsetY);
        TextRenderer.setClipRect(g, currentX, currentY, currentWidth,
                currentHeight);
    }

    /**
     * The band spans the full screen width in the tag color and sits behind the child. The
     * previous color is restored afterwards.
     */
    private final void paintBand(Graphics g) {
        int savedColor = g.getColor();

        g.setColor(getTag());
        g.fillRect(0, getPosY(), GameCanvas.getScreenWidth(),  getTotalHeight());

        MenuWidget child = getChild(0);
        child.paint(g);
        g.setColor(savedColor);
    }

    private final void paintBox(Graphics g) {
        int savedColor = g.getColor();

        g.setColor(getTag());
        MenuWidget content = getChild(0);
        if (isDirty())
            g.fillRect(getPosX(), getPosY(), content.getTotalWidth(), content.getTotalHeight());
        else
            g.drawRect(getPosX(), getPosY(), content.getTotalWidth() - 1, content.getTotalHeight() - 1);

        content.paint(g);
        g.setColor(savedColor);
    }

    /**
     * Creates a scrolling container holding an item, which in turn holds a
     * layer.
     * 
     * @see #scrollToIndex(int)
     * @param parent
     *            A parent container
     * @return A Container with associated Item and Layer
     */
    public static MenuWidget createContainer(MenuWidget parent) {
        MenuWidget layer, childContainer;

        childContainer = createChild(5, parent, 0, 0);

        layer = createLayer(createItem(childContainer));
        layer.setGravity(Graphics.LEFT | Graphics.VCENTER);

        // Children added to the container end up inside the layer.
        childContainer.setAnchor(layer.getAnchor());

        return childContainer;
    }
    
    public final int getSelectedIndex() {
        // The container's first child is the item, whose first child is the layer. Its slot 0 is
        // the selected index.
        return getFirstChild().getFirstChild().getIntSlot(0);
    }
    
    /**
     * Selects the item at the given index and scrolls the list so that it is
     * visible.
     */
    public final void scrollToIndex(int index) {
    	TextMenu backdrop = (TextMenu) getFirstChild();
    	MenuWidget root = backdrop.getAnchor();
    	
    	// Set current index to render the correct font colors.
    	TextMenu layer = (TextMenu) root.getFirstChild();
    	layer.setSelection(index);
        
        // Step back until an existing item is found
        MenuWidget selectedItem;
        // The loop ends only once a child is found, so an item must exist at or below the
        // requested index.
        do {
            selectedItem = layer.getAnchor().getChild(index);
            if (selectedItem == null) {
            	index--;
                selectedItem = layer.getAnchor().getChild(index);
            }
        } while (selectedItem == null);
        // Get panel offsets
        int panelStartY = backdrop.getY();
        int stackStartY = backdrop.getPosY();
        int stackHeight = backdrop.getTotalHeight();
        // Get current element offsets
        int itemStartY = selectedItem.getPosY();
        int itemHeight = selectedItem.getTotalHeight();
        // This assumes every item has the selected item's height. With a height of 20 and index 4,
        // the value is 100.
        int itemStopY = (index + 1) * itemHeight;
        
        // Scroll the list when appropriate.
        if (itemHeight != 0) {
        	// Number of items fitting into the visible area
            itemsPerPage = stackHeight / itemHeight;
            int panelOffsetY = itemStartY - stackStartY - panelStartY;
            
        	// Item lies above the visible area
        	if (panelOffsetY < 0) {
        		backdrop.setPosition(0, (itemStartY - stackStartY) - (itemHeight * index));
            	// Any exception here is ignored. Inside the block it also skips every visibility
            	// change that follows it.
            	try {
            		layer.getAnchor().getChild(itemsPerPage).setVisible(false);
            	} catch (Exception e) {}

        	// Item lies below the visible area
            } else if (itemStopY >= stackHeight) {
        		// With itemStartY 110, itemHeight 20, stackHeight 70 and stackStartY 10, the
        		// offset is 110 + 20 + 10 - 80 = 60.
        		backdrop.setPosition(0, (itemStartY + itemHeight + (stackHeight % itemHeight)) - (stackStartY + stackHeight));
            	try {
            		layer.getAnchor().getChild(index - 2).setVisible(true);
            		layer.getAnchor().getChild(index - 1).setVisible(true);
            		layer.getAnchor().getChild(index).setVisible(true);
            		layer.getAnchor().getChild(index + 1).setVisible(false);
            	} catch (Exception e) {}
            	
            } else {
            	backdrop.setPosition(0, (itemStartY - stackStartY) - (itemHeight * index));
            	try {
            		layer.getAnchor().getChild(itemsPerPage).setVisible(false);
            	} catch (Throwable e) {}
            }
        }
    }
    
    public static int getItemsPerPage() {
    	return itemsPerPage;
    }

    private void onContainerLayoutPass(int pass) {
        // On pass 2 the stored selection is applied again, which recomputes the scroll position.
        if (pass == PASS_AFTER_POSITIONING) {
            scrollToIndex(getSelectedIndex());
        }
    }

    private final void paintContainer(Graphics g) {
        getFirstChild().paint(g);
    }
    
    /**
     * Creates a text field backed by the scratch buffer.
     * 
     * @param parentRoot
     *            Widget that will receive result as a child.
     * @param FontId
     *            Font of the text
     * @param length
     *            Number of characters of the field
     */
    public static MenuWidget createTextField(MenuWidget parentRoot, int FontId, int length) {
        MenuWidget parent, letter, lineWrapper, label;
        
        lineWrapper = createChild(6, parentRoot, 2, 1);
        
        letter = createStack(parent = createStack(lineWrapper));
        letter.setMargins(0, 0, TextRenderer.getFontHeight(0), 0);

        label = createTextSimple(parent, 30);
        label.setFontId(FontId);
        
        lineWrapper.setRefSlot(0, label);
        lineWrapper.setIntSlot(1, (int) (GameCanvas.lastFrameTime - 800L));
        // -100 decodes to digit 0 and count -1. Together with slot 1, which is set 800 ms back,
        // the first key press takes the timeout branch and always starts a new character.
        lineWrapper.setIntSlot(0, -100);
        
        int scratch = TextRenderer.getIndexedAddress(256, 30);
        // Fill the field with placeholders and terminate it
        for (int i = 0; i < length; i++) {
            TopTrumpsCanvas.scratchBuffer[scratch + i] = '_';
        }
        // The terminator sits one past the field, so the buffer needs length + 1 bytes from
        // scratch.
        TopTrumpsCanvas.scratchBuffer[scratch + length] = '\0';
        
        return lineWrapper;
    }
    
    /**
     * Multi-tap text entry: slot 0 holds the press count and the last digit
     * key, slot 1 the time of the last key press, slot 2 a toggle flag.
     */
    public final void handleInput(int key, int textFieldLength) {
        int previousCharIndexKey = this.getIntSlot(0);
        int previousKeyTime = this.getIntSlot(1);
        int currentCharIndex = this.getIntSlot(2);
        
        // Slot 0 packs two values as pressCount * 100 + digit, so 307 means digit 7 pressed for
        // the third time. The digit 99 means no pending character.
        int previousCharIndex = previousCharIndexKey % 100;
        int previousKey = previousCharIndexKey / 100;
        boolean keyTransition = previousCharIndex == 99;
        
        // Both the stored time and the current time are cut to int the same way, so this
        // difference stays correct even after the millisecond clock passes the int range.
        int lastKeyTime = (int) GameCanvas.lastFrameTime - previousKeyTime;

        if (previousKeyTime == 0)
            previousCharIndex = 99;
        // Key press timed out, start a new character
        if (lastKeyTime > 800 && previousKey != 0) {
            previousCharIndex = 99;
            previousKey = 0;
            keyTransition = true;
        }
        
        // Read content from buffer
        int scratch = TextRenderer.getIndexedAddress(256, 30);
        int column = 0;
        // Column counts the characters entered so far. The scan stops at the first placeholder or
        // at the terminator.
        while (TopTrumpsCanvas.scratchBuffer[scratch + column] != '_'
                && TopTrumpsCanvas.scratchBuffer[scratch + column] != '\0') {
            column++;
        }
        
        if (key == 16384) {
            if (column > 0) {
                // Clear the last character
                TopTrumpsCanvas.scratchBuffer[scratch + column - 1] = '_';
                previousCharIndex = 99;
                previousKey = 0;
                this.setIntSlot(1, (int) GameCanvas.lastFrameTime);
                invalidate();
            }
        } else if (key == 32768) {
            // Flips between 1 and -1. A stored 0 becomes 1.
            currentCharIndex = (currentCharIndex > 0) ? -1 : 1;
        } else if (16 <= key && key <= 8192) {
            // Digit of the pressed key
            int currentKeyTime = 99;
            
            switch (key) {
            case 16: currentKeyTime = 0; break;
            case 32: currentKeyTime = 1; break;
            case 64: currentKeyTime = 2; break;
            case 128: currentKeyTime = 3; break;
            case 256: currentKeyTime = 4; break;
            case 512: currentKeyTime = 5; break;
            case 1024: currentKeyTime = 6; break;
            case 2048: currentKeyTime = 7; break;
            case 4096: currentKeyTime = 8; break;
            case 8192: currentKeyTime = 9; break;
            }
            
            // Within 800 ms, the same digit steps the count 1..5 and wraps back to 1. After a
            // timeout the digit was reset to 99, so any key starts a new character.
            if (lastKeyTime <= 800 || previousKey == 0) {
                // Same key again cycles through its characters
                if (previousCharIndex == currentKeyTime)
                    previousKey = (previousKey % 5) + 1;
                else {
                    previousCharIndex = currentKeyTime;
                    previousKey = 1;
                    keyTransition = true;
                }
            }

            // Key table: 10 keys, 5 chars each
            int keysRom = TextRenderer.getIndexedAddress(256, 31);
            // The table holds five entries per digit, so digit 2 pressed three times reads entry 2
            // * 5 + 3 - 1 = 12.
            char currentKeyChar = (char) (TopTrumpsCanvas.scratchBuffer[keysRom + (currentKeyTime * 5) + previousKey - 1]);
            // Blank entries are skipped by raising the press count, and the raised count is what
            // gets stored.
            while (currentKeyChar == ' ') {
                previousKey++;
                currentKeyChar = (char) (TopTrumpsCanvas.scratchBuffer[keysRom + (currentKeyTime * 5) + previousKey - 1]);
            }
            // Store chars in upper case
            currentKeyChar = String
                    .valueOf(currentKeyChar).toUpperCase().charAt(0);
            
            // A new character goes into the first placeholder at column. A repeated press
            // overwrites column - 1, the character it is cycling. With column 3, a new character
            // lands at offset 3 and a repeat at offset 2. The min keeps writes within
            // textFieldLength, so on a full field the last character is replaced.
            int charPos = -1;
            if (keyTransition)
                charPos = 0;

            int index = scratch + Math.min(column + charPos, textFieldLength - 1);
            TopTrumpsCanvas.scratchBuffer[index] = (byte) currentKeyChar;
            
            invalidate();
            this.setIntSlot(1, (int) GameCanvas.lastFrameTime);
        }
        
        // Encoded the same way it was decoded above.
        this.setIntSlot(0, previousKey * 100 + previousCharIndex);
        this.setIntSlot(2, currentCharIndex);
    }

    public static byte[] finishTextEntry(int length) {
        // Terminate the content at the first '_' character
        int scratchpad = TextRenderer.getIndexedAddress(256, 30);
        for (int iter = 0; iter < length; iter++) {
            if (TopTrumpsCanvas.scratchBuffer[scratchpad + iter] == '_') {
                // This changes the shared buffer in place. Afterwards the entry scan in
                // handleInput stops at this terminator instead of a placeholder.
                TopTrumpsCanvas.scratchBuffer[scratchpad + iter] = '\0';
                break;
            }
        }
        return TextRenderer.getByteArray(scratchpad);
    }
    
    public static boolean isEmpty() {
        int scratch = TextRenderer.getIndexedAddress(256, 30);
        byte[] texts = TopTrumpsCanvas.scratchBuffer;
        // True only while the first position still holds the placeholder, that is, while nothing
        // has been entered.
        if (texts[scratch] == '_')
            return true;

        return false;
    }

    private final void paintTextField(Graphics g) {
        getFirstChild().paint(g);

    }

}
