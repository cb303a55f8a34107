/**
 * Keeps a two-way mapping between items and the cells of a width-by-height grid, plus a stored
 * screen position for each cell. cellItems gives the item in a cell or -1, and itemCells gives an
 * item's cell or -1. The constructor sizes the grid with room for one item. allocate resizes the
 * item side and clears every item's cell, but does not clear cellItems. link moves an item and
 * keeps both arrays and its facing flag in step.
 */
public final class SlotMap {
    private int[] cellItems;
    private int[] cellX;
    private int[] cellY;
    private int[] itemCells;
    private int[] itemKeys;
    private int itemCount;
    public int height;
    public int width;
    public boolean[] facingRight;
    public int area;
    public int bonusX = -1;
    public int bonusY = -1;
    public int bonusSlot = -1;
    public int bonusTick = -1;

    private void init() {
        this.allocate(this.itemCount);

        for (int cell = 0; cell < this.area; ++cell) {
            this.cellItems[cell] = -1;
        }

    }

    public SlotMap(int width, int height) {
        this.itemCount = 1;
        this.width = width;
        this.height = height;
        this.area = width * height;
        this.cellItems = new int[this.area];
        this.cellX = new int[this.area];
        this.cellY = new int[this.area];
        this.init();
    }

    public final void setKey(int idx, int key) {
        this.itemKeys[idx] = key;
    }

    public final void allocate(int count) {
        this.itemCells = new int[count];
        this.facingRight = new boolean[count];
        this.itemKeys = new int[count];

        for (int item = 0; item < count; item++) {
            this.itemCells[item] = -1;
        }

        this.itemCount = count;
    }

    public final void setCellPosition(int cell, int x, int y) {
        this.cellX[cell] = x;
        this.cellY[cell] = y;
    }

    public final int getItemCell(int item) {
        return this.itemCells[item];
    }

    /**
     * getY and getX take a cell index, not an item index.
     */
    public final int getY(int idx) {
        return this.cellY[idx];
    }

    // Moves an item to a cell, freeing its old cell and noting whether it moved to the right.
    public final void link(int idx, int cell) {
        // An item without a cell keeps its old facing. A move within the same column, such as from
        // cell 2 to cell 7 in a grid of width 5, also keeps it.
        if (this.itemCells[idx] >= 0) {
            int oldCell = this.itemCells[idx];
            int oldColumn = oldCell % this.width;
            int newColumn = cell % this.width;
            this.cellItems[oldCell] = -1;
            if (newColumn != oldColumn) {
                this.facingRight[idx] = newColumn > oldColumn ? true : false;
            }
        }

        this.itemCells[idx] = cell;
        this.cellItems[cell] = idx;
    }

    public final int getX(int idx) {
        return this.cellX[idx];
    }
}
