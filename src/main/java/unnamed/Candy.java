/*
 * One candy in a grid of 16-pixel cells, stepped once per tick by update. While falling, its pixel
 * position moves freely and gridRow and gridColumn keep the cell it is registered in. GameCanvas
 * decides through canFall whether it may drop and is told of each new cell through setTile.
 */
package unnamed;

public final class Candy
{

    public Candy(int type, int column, int row, GameCanvas game)
    {
        velocity = 0;
        this.kind = type;
        this.column = column;
        this.row = row;
        gridColumn = this.column;
        gridRow = this.row;
        x = this.column * 16;
        y = this.row * 16;
        state = 4;
        delayTicks = 0;
        pauseTicks = 0;
        this.game = game;
    }

    // States: 1 resting, 2 falling, 3 breaking apart, 4 waiting before it may drop
    public final void update()
    {
        switch(state)
        {
        case 1:
            if(canFall())
            {
                state = 2;
                return;
            }
            break;

        // Speed grows by 3 per tick, so y moves 0, 3, 6, 9 pixels, 18 after four ticks. On landing
        // the row is y / 16 rounded down, the new cell is filled and the old one cleared.
        case 2:
            if(canFall())
            {
                y += velocity;
                velocity += 3;
                return;
            }
            state = 1;
            velocity = 0;
            game.setTile(updateRow(), column, this);
            game.setTile(gridRow, gridColumn, null);
            gridColumn = column;
            gridRow = updateRow();
            return;

        case 3:
            if(delayTicks < 4)
            {
                delayTicks++;
                return;
            }
            // After four waiting ticks, two pieces fly off in opposite directions and the cell is
            // emptied.
            game.addEffect(new FlyingPiece(kind, x, y, 1, game));
            game.addEffect(new FlyingPiece(kind, x, y, 2, game));
            game.setTile(updateRow(), column, null);
            break;

        case 4:
            if(pauseTicks < 4)
            {
                pauseTicks++;
                return;
            }
            state = 1;
            return;
        }
    }

    private boolean canFall()
    {
        return game.canFall(gridRow, gridColumn);
    }

    // Recomputes the grid row from the pixel position
    private int updateRow()
    {
        row = y / 16;
        return row;
    }

    public final void setState(int state)
    {
        this.state = state;
        if(state == 3)
        {
            delayTicks = 0;
            return;
        }
        if(state == 1)
            delayTicks = 0;
    }

    private GameCanvas game;
    public int kind;
    public int x;
    public int y;
    private int column;
    private int row;
    private int gridColumn;
    private int gridRow;
    public int state;
    public int velocity;
    public int pauseTicks;
    public int delayTicks;
}
