/**
 * Lays out count cells in a grid and keeps a scroll offset with fling momentum. In layoutMode 0
 * cells fill rows of columns entries, so index % columns gives the column and index / columns the
 * row; other modes swap the two. Scroll offsets stay at zero or below, clamped by scrollBy against
 * the content size. applyFriction decays a fling on each call and updates the shared offsetChanged
 * flag. indexAt maps a point back to a cell index, using the per-column widths and per-row heights
 * for position and the per-item sizes for the hit area.
 */
final class ScrollGrid {
    private int count = 0;
    private int[] widths = null;
    private int[] heights = null;
    /**
     * Starts at 0 and is set only by setSingleColumn; the layout methods divide by it or step by
     * it.
     */
    private int columns = 0;
    private int[] itemWidths = null;
    private int[] itemHeights = null;
    private boolean lockX = false;
    private boolean lockY = false;
    int scrollX = 0;
    private int scrollY = 0;
    private int minWidth = 0;
    private int minHeight = 0;
    private int lastScrollX = 0;
    private int lastScrollY = 0;
    /**
     * Each applyFriction keeps (friction - 1) / friction of the fling; startFling sets it to 4.
     */
    private int friction = 2;
    private int flingX = 0;
    private int flingY = 0;
    private int layoutMode = 0;
    /**
     * Same -1 that indexAt returns when a point hits no cell.
     */
    public static int noIndex = -1;
    /**
     * Static, so it is shared by every grid and shows whichever one called applyFriction,
     * stopFling or reset last.
     */
    static boolean offsetChanged = false;

    public ScrollGrid() {
        this.columns = 0;
        this.layoutMode = 0;
        this.minWidth = 0;
        this.minHeight = 0;
        this.setCount(0);
    }

    public final void setLayoutMode(int n) {
        this.layoutMode = n;
    }

    public final int getCount() {
        return this.count;
    }

    /**
     * Reallocates all four size arrays zeroed, so the sizes must be set again after every count
     * change.
     */
    public final void setCount(int n) {
        this.count = n;
        this.itemWidths = new int[this.count];
        this.itemHeights = new int[this.count];
        this.widths = new int[this.count];
        this.heights = new int[this.count];
    }

    public final void setSingleColumn() {
        this.columns = 1;
    }

    public final void setLockX(boolean b) {
        this.lockX = b;
    }

    public final void setLockY(boolean b) {
        this.lockY = b;
    }

    public final int getScrollX() {
        return this.scrollX;
    }

    public final int getScrollY() {
        return this.scrollY;
    }

    public final void setMinWidth(int n) {
        this.minWidth = n;
    }

    public final void setMinHeight(int n) {
        this.minHeight = n;
    }

    public final int getMinHeight() {
        return this.minHeight;
    }

    public final void setWidths(int n) {
        for (int i = 0; i < this.count; ++i) {
            this.widths[i] = n;
        }
    }

    public final void setHeights(int n) {
        for (int i = 0; i < this.count; ++i) {
            this.heights[i] = n;
        }
    }

    public final void setItemWidths(int n) {
        for (int i = 0; i < this.count; ++i) {
            this.itemWidths[i] = n;
        }
    }

    public final void setItemHeights(int n) {
        for (int i = 0; i < this.count; ++i) {
            this.itemHeights[i] = n;
        }
    }

    /**
     * Mode 0 multiplies widths[0] by columns; other modes sum the widths of ceil(count / columns)
     * columns, e.g. 7 cells in 3 per column gives 3 columns, and the result is at least minWidth.
     */
    public final int getTotalWidth() {
        int n = 0;
        if (this.layoutMode == 0) {
            if (this.widths == null || this.widths.length == 0) {
                return 0;
            }
            return this.widths[0] * this.columns;
        } else {
            int i = (this.count + (this.columns - 1)) / this.columns;
            for (int j = 0; j < i; ++j) {
                n += this.widths[j];
            }
            if (n < this.minWidth) {
                n = this.minWidth;
            }
            return n;
        }
    }

    public final int getTotalHeight() {
        if (this.layoutMode == 0) {
            int n = 0;
            // Adds one heights entry per row, taken at the index of the row's first item.
            for (int i = 0; i < this.count; i += this.columns) {
                n += this.heights[i];
            }
            if (n < this.minHeight) {
                n = this.minHeight;
            }
            return n;
        } else {
            return this.heights[0] * this.columns;
        }
    }

    public final void applyFriction() {
        int deltaX = 0;
        int deltaY = 0;
        if (this.flingX != 0) {
            // Integer division lets the fling fade to zero; with friction 4: 3, then 2, 1 and 0.
            this.flingX = this.flingX * (this.friction - 1) / this.friction;
            deltaX = this.flingX;
        }
        if (this.flingY != 0) {
            this.flingY = this.flingY * (this.friction - 1) / this.friction;
            deltaY = this.flingY;
        }
        this.scrollBy(deltaX, deltaY);
        // Compares with the offset at the previous applyFriction call, so scrollBy calls made in
        // between also count as a change.
        offsetChanged = (this.lastScrollX != this.scrollX || this.lastScrollY != this.scrollY);
        this.lastScrollX = this.scrollX;
        this.lastScrollY = this.scrollY;
    }

    public final void stopFling() {
        this.flingX = 0;
        this.flingY = 0;
        offsetChanged = false;
    }

    public final void startFling(int n, int n2) {
        this.flingX = n;
        this.flingY = n2;
        this.friction = 4;
    }

    public final void reset() {
        this.scrollX = 0;
        this.scrollY = 0;
        offsetChanged = false;
        this.flingX = 0;
        this.flingY = 0;
    }

    public final void scrollBy(int n, int n2) {
        if (this.heights == null || this.heights.length == 0 || this.widths == null
                || this.widths.length == 0) {
            return;
        }
        if (this.lockX) {
            n = 0;
        }
        if (this.lockY) {
            n2 = 0;
        }
        this.scrollX += n;
        this.scrollY += n2;
        // In mode 0 content can scroll until its end lines up with a view of minHeight; heights of
        // 40 over 10 rows with minHeight 120 give a limit of -280.
        int n3 = (this.layoutMode == 0) ? (-(this.getTotalHeight() - this.minHeight))
                : (-this.heights[0] * (this.columns - 1));
        if (this.scrollY > 0) {
            this.scrollY = 0;
        } else if (this.scrollY < n3) {
            this.scrollY = n3;
        }
        // Horizontal limit, with the roles of the two modes swapped.
        n3 = ((this.layoutMode == 0) ? (-this.widths[0] * (this.columns - 1))
                : (-(this.getTotalWidth() - this.minWidth)));
        if (this.scrollX > 0) {
            this.scrollX = 0;
            return;
        }
        if (this.scrollX < n3) {
            this.scrollX = n3;
        }
    }

    public final int getItemX(int index) {
        int itemCol = 0, sum = 0;
        if (this.layoutMode == 0) {
            itemCol = index % this.columns;
        } else {
            itemCol = index / this.columns;
        }
        // Sums the widths of the preceding columns; in mode 0 with 3 columns, index 5 is column 2,
        // so x is widths[0] + widths[1] plus scrollX.
        for (int i = 0; i < itemCol; i++) {
            sum += this.widths[i];
        }
        return sum + this.scrollX;
    }

    public final int getItemY(int index) {
        int itemRow = 0, sum = 0;
        if (this.layoutMode == 0) {
            itemRow = index / this.columns;
        } else {
            itemRow = index % this.columns;
        }
        for (int i = 0; i < itemRow; i++) {
            sum += this.heights[i];
        }
        return sum + this.scrollY;
    }

    public final int indexAt(int x, int y) {
        int cellX = 0, cellY = 0, result = -1;
        // Moves the point into content coordinates before walking the column and row sizes.
        x -= this.scrollX;
        y -= this.scrollY;
        int localX = x;
        // Finds the column and the remaining x inside it; both loops stop after count entries.
        for (int i = 0; i < this.count && localX >= this.widths[i]; i++) {
            localX -= this.widths[i];
            cellX++;
        }
        int localY = y;
        for (int i = 0; i < this.count && localY >= this.heights[i]; i++) {
            localY -= this.heights[i];
            cellY++;
        }
        if (this.layoutMode == 0) {
            if (x > 0 && cellX < this.columns && y > 0 && cellY < this.count / this.columns + 1) {
                cellY = cellY * this.columns + cellX;
                if (cellY >= this.count) {
                    result = -1;
                } else if (localX < this.itemWidths[cellY] && localY < this.itemHeights[cellY]) {
                    result = cellY;
                }
            }
        } else if (x > 0 && cellX < this.count / this.columns + 1 && y > 0 && cellY < this.columns) {
            cellX = cellX * this.columns + cellY;
            if (cellX >= this.count) {
                result = -1;
            } else if (localX < this.itemWidths[cellX] && localY < this.itemHeights[cellX]) {
                result = cellX;
            }
        }
        return result;
    }

    public final int getContentSize() {
        return this.getTotalWidth();
    }
}
