/*
 * A fragment of a broken candy that flies upward at 12 pixels per tick, loses 3 of that speed per
 * tick so that it arcs back down, and drifts 4 pixels left for direction 1 or right for direction
 * 2 until it leaves the screen, then stays in state 3.
 */
package unnamed;

public final class FlyingPiece
{

    public FlyingPiece(int type, int x, int y, int direction, GameCanvas game)
    {
        velocity = -12;
        this.kind = type;
        this.x = x;
        this.y = y;
        this.direction = direction;
        state = 2;
    }

    public final void update()
    {
        switch(state)
        {
        case 2:
            if(isInBounds())
            {
                y += velocity;
                velocity += 3;
                if(direction == 1)
                {
                    x -= 4;
                    return;
                }
                if(direction == 2)
                {
                    x += 4;
                    return;
                }
                break;
            }
            state = 3;
            break;

        case 3:
            return;
        }
    }

    private boolean isInBounds()
    {
        // There is no upper limit, so a piece that rises above the screen keeps flying.
        if(x >= 0 && x <= 176 && y <= 208)
            return true;
        else
            return false;
    }

    public int kind;
    public int x;
    public int y;
    public int state;
    private int direction;
    private int velocity;
}
