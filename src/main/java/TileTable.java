/**
 * Builds a shuffled lookup table of path points from GameAssets. The static init shuffles five
 * groups of tiles and the order within each group, and picks one chosen tile, all through
 * GameAssets.nextRandom. rebuild needs init to have run first. It lays each tile's points into its
 * own block of seed + 5 entries and leaves one random point out of the chosen tile. It then marks
 * one free slot for each short enough connection pair whose first id matches. The getters wrap
 * positions by capacity.
 */
public final class TileTable {
    public static int seed = 7;
    private static int tileCount = GameAssets.pathPoints.length;
    private static int centerTile = 0;
    public static int maxSlotLength = 1;
    private static int[] tileOrder;
    public int[] tileIds;
    public int[] tileTypes;
    public int[] tileIndex;
    public int capacity = 99;
    public int parity = 0;

    public static void init(int newSeed) {
        seed = newSeed;
        int[] groupOrder = new int[5];
        int groupCount = groupOrder.length;

        for (int group = groupCount - 1; group >= 0; --group) {
            groupOrder[group] = group;
        }

        // shuffle the five groups
        for (int swap = 19; swap >= 0; --swap) {
            int first = GameAssets.nextRandom() % groupCount;
            int second = GameAssets.nextRandom() % groupCount;
            int temp = groupOrder[first];
            groupOrder[first] = groupOrder[second];
            groupOrder[second] = temp;
        }

        int[] order = new int[GameAssets.pathPoints.length];
        int next = 0;

        // Groups 0 to 2 give two tiles each (0-1, 2-3, 4-5) and groups 3 and 4 give three each
        // (6-8, 9-11), so twelve entries are written. For example, group 4 with a shift of 2
        // yields 11, 9, 10.
        for (int slot = 0; slot < groupCount; ++slot) {
            int group = groupOrder[slot];
            if (group > 2) {
                // groups above 2 hold three tiles each, starting at tile 6
                int shift = GameAssets.nextRandom() % 3;
                int base = 6 + (group - 3) * 3;
                order[next++] = base + shift;
                order[next++] = base + (1 + shift) % 3;
                order[next++] = base + (2 + shift) % 3;
            } else {
                int shift = GameAssets.nextRandom() % 2;
                int base = group * 2;
                order[next++] = base + shift;
                order[next++] = base + 1 - shift;
            }
        }

        tileOrder = order;
        centerTile = GameAssets.nextRandom() % tileCount;
    }

    /**
     * Positions at or past capacity wrap, so position capacity + 3 reads entry 3.
     */
    public final int getTileType(int position) {
        return this.tileTypes[position % this.capacity];
    }

    public final int getTileId(int position) {
        return this.tileIds[position % this.capacity];
    }

    public final int getTileIndex(int position) {
        return this.tileIndex[position % this.capacity];
    }

    public final void rebuild() {
        this.capacity = (seed + 5) * tileCount;
        this.tileIds = null;
        this.tileTypes = null;
        this.tileIndex = null;
        this.tileIds = new int[this.capacity];
        this.tileTypes = new int[this.capacity];
        this.tileIndex = new int[this.capacity];

        int order;
        for(order = this.capacity - 1; order >= 0; --order) {
            // -1 marks entries no point was written to. In tileIndex it also marks slots not yet
            // claimed by a connection pair.
            this.tileIds[order] = -1;
            this.tileTypes[order] = -1;
            this.tileIndex[order] = -1;
        }

        for(order = 0; order < tileOrder.length; ++order) {
            // parity -1 keeps every position, while 0 or 1 skips positions with that remainder;
            // parity 0 therefore fills only odd positions. The connection loop below uses the same
            // filter.
            if (this.parity == -1 || order % 2 != this.parity) {
                int start = order == 0 ? 0 : order * (seed + 5);
                int tile = tileOrder[order];
                // pathPoints rows hold id and type pairs, so a row of 8 values gives 4 points.
                int pointCount = GameAssets.pathPoints[tile].length >> 1;
                boolean skipOne;
                if (tile == centerTile) {
                    skipOne = true;
                } else {
                    skipOne = false;
                }

                // on the chosen tile one random point is left out
                int skipped = GameAssets.nextRandom() % pointCount;
                int written = 0;

                for(int point = 0; point < pointCount; ++point) {
                    if (!skipOne || skipped != point) {
                        // The position comes from written, not point, so the entries stay
                        // contiguous after a skipped point.
                        int target = start + written;
                        int source = point << 1;
                        this.tileIds[target] = GameAssets.pathPoints[tile][source];
                        this.tileTypes[target] = GameAssets.pathPoints[tile][source + 1];
                        ++written;
                    }
                }
            }
        }

        for(order = GameAssets.connectionPairs.length - 1; order >= 0; --order) {
            if (this.parity == -1 || order % 2 != this.parity) {
                int wantedId = GameAssets.connectionPairs[order][0];
                // Only pairs whose length is at most maxSlotLength, which is 1 by default, are
                // placed.
                if (GameAssets.connectionPairs[order].length <= maxSlotLength) {
                    int start = order * (seed + 5) % this.capacity;

                    // Walks the table from the pair's own offset, wrapping at capacity. The first
                    // slot holding the wanted id and not yet claimed takes this pair's index. If
                    // no such slot exists, nothing is marked.
                    for(int remaining = this.capacity; remaining >= 0; --remaining) {
                        int slot = (remaining + start) % this.capacity;
                        if (this.tileIds[slot] == wantedId && this.tileIndex[slot] == -1) {
                            this.tileIndex[slot] = order;
                            break;
                        }
                    }
                }
            }
        }

    }
}
