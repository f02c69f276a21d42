import java.util.TimerTask;

//----------------------------------------------------------------------
//  TickTask Class
//
//  The game's clock: scheduled every 50 ms by the GameplayCanvas
//----------------------------------------------------------------------
final class TickTask extends TimerTask {

    private GameplayCanvas gameplay = null;


    public TickTask( GameplayCanvas s_gameplay ) {
        gameplay = s_gameplay;
    }


    /**
     * Stops once the game exits and builds the game once showTitle has set state 1. From state 3
     * on each tick runs the clock and one frame and repaints; states 0 and 2 only wait.
     */
    public final void run() {
        if ( GameplayCanvas.isExiting( gameplay ) ) {
            cancel();
            return;
        }

        byte state = GameplayCanvas.getState( gameplay );
        if ( state == 1 ) {
            GameplayCanvas.startGame( gameplay );
        } else if ( state > 2 ) {
            GameplayCanvas.tickSecond( gameplay );
            GameplayCanvas.runFrame( gameplay );
            // The play area is redrawn while the player is not idle.
            GameplayCanvas.setNeedsDraw( gameplay, GameplayCanvas.getIdleTicks( gameplay ) == 0 );
            gameplay.canvas.repaint();
        }
    }
}
