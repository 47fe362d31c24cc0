/*
 * Shows a scrolling list screen of Widget items, with two softkey labels, optional header lines
 * and page arrows. Items are added with addItem or appendItem, which wraps text into one-line
 * widgets. layout then works out how many items fit and selects the first selectable one.
 * handleKey moves the selection, cycles option values, or passes the chosen widget to listener or
 * switches to another Panel. paint draws the header, labels, arrows and the visible window of
 * items, and while animating is set a shared thread repaints the static canvas every 100 ms. The
 * static fields are shared by every Panel.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Panel implements Runnable {
    /**
     * run loops only while this is non-null; paint clears it when not animating, which ends the
     * loop within one sleep.
     */
    public static Thread renderThread;
    public static boolean threadRunning;
    
    public GameCanvas listener;
    
    public static GameCanvas canvas;

    /**
     * Softkey actions: okAction answers the confirm keys when no selected item takes the key,
     * backAction answers keyCodes[12]; labelOf supplies their labels.
     */
    public Widget okAction, backAction;
    private String okLabel, backLabel;

    /**
     * Passed to each item's paint and used in paint to turn the selected item's position into its
     * top-left origin.
     */
    public int anchor = Graphics.TOP | Graphics.RIGHT;
    /**
     * Translation for drawing items: anchorX is set to width - 10 in the constructor; offsetY is
     * also taken from the height available to the list.
     */
    public int anchorX, offsetY;
    public Vector items = new Vector();
    public Vector[] itemLists;
    public int columnCount;
    public Widget selectedItem; // can be null
    public int selectedIndex = -1;
    /**
     * firstVisible is the index at the top of the window; visibleCount is the number of items
     * drawn, -1 until computeVisibleCount first runs.
     */
    private int firstVisible, visibleCount = -1;
    /**
     * A positive fixedHeight replaces height - offsetY as the list height.
     */
    public int width, height, fixedHeight = -1;
    public boolean animating;
    public int leftIconIndex = -1, rightIconIndex = -1;
    /**
     * Bit 0x200 stops selection wrap-around, 0x100 skips the selected-item translate block in
     * paint, and bit 2 puts every selectable item in font 2.
     */
    public int styleFlags;
    public static String title;
	// ignores the navigation keys
    public boolean navDisabled;
    /**
     * When set, paint draws sideways arrow sprites beside the page arrows.
     */
    public boolean hasLeftArrow, hasRightArrow;

    /**
     * The header shrinks the list height by the icon image height, one font-1 line for the text
     * header and a 4 px gap. Example: 200 - 30 - 15 - 4 = 151. rightIcon is an index into
     * GameCanvas.texts.
     */
    public Panel(final int width, final int height, final int leftIcon, final int rightIcon) {
        this.width = width;
        this.height = height;
        if (leftIcon >= 0) {
            this.leftIconIndex = leftIcon;
            this.height -= GMIDlet.getImageHeight(leftIcon);
        }
        if (rightIcon >= 0) {
            this.rightIconIndex = rightIcon;
            this.height -= GMIDlet.getLineHeight(1);
        }
        if (rightIcon >= 0 || leftIcon >= 0) {
            this.height -= 4;
        }
        this.anchorX = width - 10;
    }

    public final void addItem(final Widget item) {
        items.addElement(item);
    }

    /**
     * Type 2 with data is text: it becomes type-1 line widgets and the method returns null. Any
     * other type adds one widget holding data and returns it.
     */
    public final Widget appendItem(final int type, final Object data) {
        if (type == 2 && data != null) {
            if (data instanceof String) {
                final String text;
                // An empty string still adds a one-space line, giving a blank row.
                if ((text = (String) data).length() == 0) {
                    final Widget item = new Widget(1, null, " ");
                    item.offsetY = 2;
                    items.addElement(item);
                    return null;
                }
                int start = 0, end;
                // Splits at newlines and wraps each paragraph to the panel width with font 2.
                // Example "ab\ncd": lines "ab" then "cd". An empty paragraph adds an empty line; a
                // trailing newline adds no extra line, because start then reaches the end.
                if ((end = text.indexOf("\n")) < 0) {
                    end = text.length();
                }
                while (start < text.length()) {
                    final String[] lines = wrapText(text.substring(start, end), this.width - 0, 2);
                    for (int i = 0; i < lines.length; i++) {
                        final Widget item = new Widget(1, null, lines[i]);
                        item.offsetY = 2;
                        items.addElement(item);
                    }
                    start = end + 1;
                    if ((end = text.indexOf("\n", start)) < 0) {
                        end = text.length();
                    }
                }
            } else {
                // Non-String data is cast to String[] and each element is appended as text; any
                // other object type throws ClassCastException.
                for (int i = 0, count = ((String[]) data).length; i < count; i++) {
                    this.appendItem(2, ((String[]) data)[i]);
                }
            }
            return null;
        }
        final Widget item = new Widget(type, null, data);
        items.addElement(item);
        return item;
    }

    /**
     * Resets the window to the top and selects the first selectable item that fits. If none fits,
     * it selects the last visible one, or index -1 when nothing fits. Needs rerunning after items
     * change, since adding items does not update visibleCount.
     */
    public final void layout() {
        firstVisible = 0;
        selectedIndex = -1;
        this.computeVisibleCount();
        final int n = Math.min(visibleCount, items.size());
        while (++selectedIndex < n && !((Widget) items.elementAt(selectedIndex)).isSelectable()) {
            ;
        }
        if (selectedIndex == n) {
            selectedIndex = n - 1;
        }
        if (selectedIndex >= 0) {
            selectedItem = (Widget) items.elementAt(selectedIndex);
        }
        updateLabels();
    }

    /**
     * Adds item height plus offsetY from firstVisible until the total passes the list height minus
     * one softkey line. The item that overflows is not counted. Example: 100 - 15 = 85 with 22 px
     * items: 22, 44, 66, 88 > 85, giving 3 visible.
     */
    private void computeVisibleCount() {
        int totalHeight = 0;
        final int itemCount = items.size();
        int maxHeight = height - offsetY;
        if (fixedHeight > 0) {
            maxHeight = fixedHeight;
        }
        int i = firstVisible;
        final int softkeyHeight = (GMIDlet.getLineHeight(3) - 1);
        maxHeight -= softkeyHeight;
        if (!items.isEmpty()) {
            for (; i < itemCount; i++) {
                final Widget item = (Widget) items.elementAt(i);
                totalHeight += item.getHeight() + item.offsetY;
                if (totalHeight > maxHeight) {
                    break;
                }
            }
        }
        visibleCount = i - firstVisible;
    }

    private void moveSelection(final boolean goingUp) {
        if (items.isEmpty()) {
            return;
        }
        if (goingUp) {
            // The limit is one row above the window so moving up can scroll by one item.
            final int min = Math.max(0, firstVisible - 1);
            // wrap around to the last item unless flag 0x200 is set
            if (selectedIndex == min && (styleFlags & 0x200) == 0) {
                selectedIndex = items.size() - 1;
                selectedItem = (Widget) items.elementAt(selectedIndex);
                // Since visibleCount never exceeds size - firstVisible, this top index is never
                // negative; the window is then remeasured from the new top.
                firstVisible = items.size() - visibleCount;
                this.computeVisibleCount();
                updateLabels();
                return;
            }
            // Steps upward. If the item reached is unselectable and the one just below it is
            // selectable, the selection settles on the lower one; two unselectable items in a row
            // are passed over.
            while (selectedIndex > min) {
                Widget item = (Widget) items.elementAt(--selectedIndex);
                if (!item.isSelectable()) {
                    item = (Widget) items.elementAt(selectedIndex + 1);
                    if (!item.isSelectable()) {
                        continue;
                    }
                    ++selectedIndex;
                }
                break;
            }
            // The selection left the window at the top, so the window scrolls by one and is
            // remeasured.
            if (selectedIndex < firstVisible) {
                --firstVisible;
                this.computeVisibleCount();
            }
        } else {
            // The limit is one row past the window bottom, so moving down can reveal the next
            // item; the move may end on an unselectable item at that limit.
            final int max = Math.min(items.size() - 1, firstVisible + visibleCount);
            // wrap around to the first item unless flag 0x200 is set
            if (selectedIndex == max && (styleFlags & 0x200) == 0) {
                selectedItem = (Widget) items.elementAt(0);
                selectedIndex = 0;
                firstVisible = 0;
                this.computeVisibleCount();
                updateLabels();
                return;
            }
            while (selectedIndex < max) {
                final Widget item = (Widget) items.elementAt(++selectedIndex);
                if (item.isSelectable()) {
                    break;
                }
            }
            // The selection moved below the window, so the window scrolls down by one.
            if (selectedIndex >= firstVisible + visibleCount) {
                ++firstVisible;
                this.computeVisibleCount();
            }
        }
        selectedItem = (Widget) items.elementAt(selectedIndex);
        updateLabels();
    }

    /**
     * For a type-0 item the ok label is texts[13] when its data is neither String nor Widget and
     * it has no indices, or when textIndex is set; otherwise it is texts[12]. Type 8 uses
     * texts[12]. Other cases fall back to okAction's label. The back label is hidden while the
     * selected item is marked selected, matching handleKey ignoring backAction then.
     */
    public final void updateLabels() {
        okLabel = null;
        backLabel = null;
        if (selectedItem != null) {
            if (selectedItem.type == 0) {
                if (!(selectedItem.data instanceof String) && !(selectedItem.data instanceof Widget) && selectedItem.indices == null
                        || selectedItem.textIndex != -1) {
                    okLabel = GameCanvas.texts[13];
                } else {
                    okLabel = GameCanvas.texts[12];
                }
            } else if (selectedItem.type == 8) {
                okLabel = GameCanvas.texts[12];
            }
        }
        if (okLabel == null) {
            okLabel = labelOf(okAction);
        }
        if (backLabel == null && !(selectedItem != null && selectedItem.selected)) {
            backLabel = Panel.labelOf(backAction);
        }
    }

    /**
     * Type 0 uses String data directly, or else the text at indices[0], which must then be
     * non-null. Type 3 always uses indices[0]; any other type has no label.
     */
    private static String labelOf(final Widget item) {
        if (item != null) {
            if (item.type == 0) {
                return item.data instanceof String ? (String) item.data : GameCanvas.texts[item.indices[0]];
            } else if (item.type == 3) {
                return GameCanvas.texts[item.indices[0]];
            }
        }
        return null;
    }

    /**
     * Key codes come from GMIDlet.keyCodes slots plus the MIDP number keys '8', '2' and
     * '5'. Down and up move the selection unless navDisabled; other keys act on the
     * selected item or the softkeys.
     */
    public final void handleKey(final int keyCode) {
        Widget item = null;
        if ((keyCode == GMIDlet.keyCodes[8] || keyCode == Canvas.KEY_NUM8) && !navDisabled) {
            moveSelection(false);
            Panel.canvas.repaint();

        } else if ((keyCode == GMIDlet.keyCodes[7] || keyCode == Canvas.KEY_NUM2) && !navDisabled) {
            moveSelection(true);
            Panel.canvas.repaint();
        } else if (selectedItem != null && (selectedItem.type == 0 || selectedItem.type == 8)) {
            // On an option item, keyCodes[9] steps the value back and the other listed keys
            // step it forward, wrapping both ways. Example: length 3, index 0, back gives -1 and
            // wraps to 2. The item is then reported to listener.
            if (keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10] || keyCode == GMIDlet.keyCodes[4] || keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == Canvas.KEY_NUM5) {
                item = selectedItem;
                if (selectedItem.data instanceof Object[] && selectedItem.type == 0) {
                    if (keyCode == GMIDlet.keyCodes[9]) {
                        --selectedItem.index;
                        if (selectedItem.index < 0) {
                            selectedItem.index = ((Object[]) selectedItem.data).length - 1;
                        }
                    } else if (++selectedItem.index == ((Object[]) selectedItem.data).length) {
                        selectedItem.index = 0;
                    }
                } else if (selectedItem.indices != null && selectedItem.indices.length > 1 && selectedItem.type == 0) {
                    if (keyCode == GMIDlet.keyCodes[9]) {
                        --selectedItem.index;
                        if (selectedItem.index < 0) {
                            selectedItem.index = selectedItem.indices.length - 1;
                        }
                    } else if (++selectedItem.index >= selectedItem.indices.length) {
                        selectedItem.index = 0;
                    }
                } else if (keyCode == GMIDlet.keyCodes[9] || keyCode == GMIDlet.keyCodes[10]) {
                    // On a plain item these two keys do nothing, and they are not routed to
                    // okAction below either.
                    item = null;
                }
            }

            Panel.canvas.repaint();
        }
        // When the selected item took no action, the confirm keys trigger okAction; '5' only does
        // so while navigation is enabled.
        if (item == null && (keyCode == GMIDlet.keyCodes[11] || keyCode == GMIDlet.keyCodes[3] || keyCode == GMIDlet.keyCodes[4] || !navDisabled && keyCode == Canvas.KEY_NUM5) && okAction != null) {
            item = okAction;
        }
        // backAction fires only while navigation is enabled and the selected item is not marked
        // selected.
        if (item == null && keyCode == GMIDlet.keyCodes[12] && backAction != null && !navDisabled && (selectedItem == null || !selectedItem.selected)) {
            item = backAction;
        }
        // A type-3 item holds another Panel: listener is told first, then the canvas switches to
        // that Panel, and item is cleared so it is not reported twice.
        if (item != null && item.type == 3) {
            if (listener != null) {
                listener.onAction(item, this);
            }
            Panel.canvas.setScreen((Panel) item.data);
            item = null;
        }
        if (item != null) {
            if (listener != null) {
                listener.onAction(item, this);
            }
        }
    }

    public final void paint(final Graphics g) {
        // Only one repaint thread is started for all panels; a non-animating paint clears the
        // reference, which stops run.
        if (animating) {
            if (Panel.renderThread == null) {
              Panel.renderThread = new Thread(this);
              Panel.renderThread.start();
            }
        } else {
            Panel.renderThread = null;
        }
        // These header translations match the height taken off in the constructor, so items start
        // below the header.
        if (leftIconIndex >= 0) {
            GMIDlet.drawFrame(leftIconIndex, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            g.translate(0, GMIDlet.getImageHeight(leftIconIndex));
        }
        if (rightIconIndex >= 0) {
            g.setColor(0xFF5900);
            GMIDlet.drawString(1, GameCanvas.texts[rightIconIndex], width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
            g.translate(0, GMIDlet.getLineHeight(1));
        }
        if (leftIconIndex >= 0 || rightIconIndex >= 0) {
            g.translate(0, 4);
        }
        if (title != null) {
            // The title sits two font-2 lines above the bottom edge.
            GMIDlet.drawString(2, title, width >> 1, height - 1 - (GMIDlet.getLineHeight(2) << 1), Graphics.TOP | Graphics.HCENTER);
        }

        if (okLabel != null || backLabel != null) {
            // The ok label goes at the left edge and the back label at the right edge, both on
            // the bottom line, unless swapped below.
            int okX = -g.getTranslateX() + 1, okAnchor = Graphics.BOTTOM | Graphics.LEFT;
            int backX = -g.getTranslateX() + GameCanvas.screenWidth - 1, backAnchor = Graphics.BOTTOM | Graphics.RIGHT;
            // labels change sides
            if (GMIDlet.keyCodes[11] == GMIDlet.keyCodes[1]) {
                final int swap = okX;
                okX = backX;
                backX = swap;
                okAnchor = Graphics.BOTTOM | Graphics.RIGHT;
                backAnchor = Graphics.BOTTOM | Graphics.LEFT;
            }
            if (okLabel != null) {
                GMIDlet.drawString(3, okLabel, okX, height - 1, okAnchor);
            }
            if (backLabel != null) {
                GMIDlet.drawString(3, backLabel, backX, height - 1, backAnchor);
            }
        }

		// draw pagination arrows
        final int centerX = width >> 1;
        // When both page arrows show, down sits left of center and up right of it; a single one is
        // centered. Example: sprite width 10, centerX 60: both gives down at 50 and up at 60, only
        // down gives 55.
        final boolean drawDown = hasNextPage();
        final boolean drawUp = hasPrevPage();
        if (drawDown || drawUp || hasLeftArrow || hasRightArrow) {
            final int leftRight = GMIDlet.getImageWidth(6);
            int y = height - (GMIDlet.getImageHeight(6) >> 1) - 2;
            if (drawDown) {
                GMIDlet.drawSprite(6, centerX + (drawUp ? -leftRight : -(leftRight >> 1)), y, 1, 2, 0, 1);
            }
            if (drawUp) {
                GMIDlet.drawSprite(6, centerX + (drawDown ? 0 : -(leftRight >> 1)), y, 1, 2, 0, 0);
            }
            // Side arrows sit half a sprite width higher, two widths left of center and one and a
            // half widths right of it.
            y -= (leftRight >> 1);
            if (hasLeftArrow) {
                GMIDlet.drawSprite(6, centerX - (leftRight << 1), y, 2, 1, 0, 0);
            }
            if (hasRightArrow) {
                GMIDlet.drawSprite(6, centerX + leftRight + (leftRight >> 1), y, 2, 1, 1, 0);
            }
        }

        // Items are drawn relative to (anchorX, offsetY); with the default TOP | RIGHT anchor they
        // line up 10 px from the right edge.
        g.translate(anchorX, offsetY);
        int i, count = visibleCount;
        for (i = firstVisible; i < items.size(); i++) {
            final Widget item = (Widget) items.elementAt(i);
            final boolean selected = selectedItem != null && item == selectedItem
                    && (selectedItem.type == 0 || selectedItem.type == 8 || selectedItem.type == 9);
            if (selected && (styleFlags & 0x100) == 0) {
                final int tx = g.getTranslateX();
                final int ty = g.getTranslateY();
                g.translate(-tx, -ty);
                selectedItem.getHeight();
                g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
            }
            // Font rule: bit 2 of styleFlags forces font 2; otherwise the selected index uses font
            // 0 and other selectable items font 1.
            if (item.type == 0 || item.type == 8 || item.type == 9) {
                if (i == selectedIndex) {
                    if ((styleFlags & 2) != 0) {
                        item.fontIndex = 2;
                    } else {
                        item.fontIndex = 0;
                    }
                } else if ((styleFlags & 2) != 0) {
                    item.fontIndex = 2;
                } else {
                    item.fontIndex = 1;
                }
            }
            // The selected item is drawn 4 px further right, and the offset is undone after it is
            // painted.
            if (selected) {
                g.translate(4, 0);
            }
            // The clip is reset to the whole canvas for each item, expressed in the current
            // translated coordinates.
            g.setClip(-g.getTranslateX(), -g.getTranslateY(), Panel.canvas.getWidth(), Panel.canvas.getHeight());
            // Records the selected item's screen bounds, moved by the anchor. Example: RIGHT
            // anchor, translate 110, offsetX 0, width 40 gives originX 70.
            if (item == selectedItem) {
                final int itemWidth = item.getWidth();
                final int itemHeight = item.getHeight();
                item.originX = g.getTranslateX() + item.offsetX;
                item.originY = g.getTranslateY() + item.offsetY;
                item.width = itemWidth;
                item.height = itemHeight;
                final int horizontal = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
                final int vertical = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
                switch (horizontal) {
                    case Graphics.HCENTER:
                        item.originX -= item.width / 2;
                        break;
                    case Graphics.RIGHT:
                        item.originX -= item.width;
                        break;
                    default:
                        break;
                }
                switch (vertical) {
                    case Graphics.BOTTOM:
                        item.originY -= item.height;
                        break;
                    default:
                        break;
                }
            }
            item.paint(g, anchor);
            // Each row takes offsetY plus its height, the same sum computeVisibleCount uses, so
            // the drawn rows match the measured window.
            g.translate(0, item.offsetY + item.getHeight());
            if (selected) {
                g.translate(-4, 0);
            }
            // Stops after visibleCount items have been drawn.
            if (--count == 0) {
                break;
            }
        }
    }

    // Splits s into lines no wider than lineWidth, breaking at spaces where possible
    public static final String[] wrapText(final String s, final int lineWidth, final int fontIndex) {
        // Text that fits comes back as one line. Otherwise last jumps from space to space while
        // lastSpace keeps the previous boundary. When the span reaches lineWidth, lastSpace backs
        // off one character at a time until the span is narrower, so an over-long word is cut
        // inside the word. Width is compared with >=, so a line exactly lineWidth wide is also
        // broken.
        if (GMIDlet.stringWidth(fontIndex, s) > lineWidth) {
            final Vector lines = new Vector();
            int first = 0, last = 1, lastSpace = 1;
            while (first < last) {
                if (GMIDlet.stringWidth(fontIndex, s.substring(first, last)) >= lineWidth) {
                    while (GMIDlet.stringWidth(fontIndex, s.substring(first, lastSpace)) >= lineWidth) {
                        --lastSpace;
                    }
                    // With no space after the break point, the break is moved back to just after
                    // an earlier space, if one exists more than one character after first. The
                    // next line then starts right at the break.
                    if (s.indexOf(' ', lastSpace + 1) == -1) {
                        int i = lastSpace;
                        while (i > first) {
                            --i;
                            if (s.charAt(i) == ' ') {
                                break;
                            }
                        }
                        if (i > first + 1) {
                            lastSpace = i + 1;
                        }
                        lines.addElement(s.substring(first, lastSpace));
                        first = lastSpace;
                    } else {
                        lines.addElement(s.substring(first, lastSpace));
                        // The break falls on a space, which is dropped by starting the next line
                        // after it.
                        first = lastSpace + 1;
                    }
                } else if (last == s.length()) {
                    lines.addElement(s.substring(first, last));
                    break;
                }
                lastSpace = last;
                // With no further space, both indices go to the end so the next pass tests the
                // remaining tail.
                if ((last = s.indexOf(' ', last + 1)) == -1) {
                    lastSpace = last = s.length();
                }
            }
            final String[] linesArray = new String[lines.size()];
            lines.copyInto(linesArray);
            return linesArray;
        }
        return new String[]{s};
    }

    /**
     * True when items are scrolled off the top; paint then draws the up arrow.
     */
    public final boolean hasPrevPage() {
        return firstVisible > 0;
    }

    /**
     * True when items lie past the visible window; paint then draws the down arrow.
     */
    public final boolean hasNextPage() {
        return firstVisible + visibleCount < items.size();
    }

    /**
     * Repaints every 100 ms while renderThread is set. The check after sleeping avoids one extra
     * repaint once paint has cleared it. Interrupts are ignored, and threadRunning is true only
     * while the loop is alive.
     */
    public final void run() {
      Panel.threadRunning = true;
      while( Panel.renderThread != null ) {
        try { Thread.sleep(100); } catch( InterruptedException ie ) {}
        if( Panel.renderThread == null )
          break;
        Panel.canvas.repaint();
      }
      Panel.threadRunning = false;
    }

}
