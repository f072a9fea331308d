/**
 * Holds one sprite frame: an int position, a source rectangle and a drawing offset, the last six
 * narrowed to short by the constructor.
 */
public final class SpriteFrame
{
    SpriteFrame(int x, int y, int srcX, int srcY, int width, int height, int ox, int oy)
    {
        this.x = x;
        this.y = y;
        this.srcX = (short)srcX;
        this.srcY = (short)srcY;
        this.width = (short)width;
        this.height = (short)height;
        this.offsetX = (short)ox;
        this.offsetY = (short)oy;
    }

    int x;
    int y;
    short srcX;
    short srcY;
    short width;
    short height;
    short offsetX;
    short offsetY;
}
