// One cell of the board, or a pooled tile of a sliding chain.
final class Tile {
    int x, y, type, color, bonus, bonusTurns, dir, length, neighbors, coinCount, jokerCount, offsetX, offsetY;
    boolean dirty, selected, hasCoin, cracked, uncovered, free, visited, sliding;
    Tile next;

    Tile() {
        this.free = true;
    }

    Tile(int x, int y, int cell) {
        this.x = x;
        this.y = y;
        this.type = cell > 1 ? cell + 4 : cell;
        this.color = -1;
        this.hasCoin = true;
        this.offsetX = 255;
        this.offsetY = 255;
    }
}
