//----------------------------------------------------------------------
//  LevelData Class
//
//  One level's or one world's figures: read from lev.txt, then kept
//  and updated by the GameplayCanvas while the game runs
//----------------------------------------------------------------------
final class LevelData {

    // Read from lev.txt
    public int id, layout, blobCount, rows, bonusInterval, pointsPerHit, speedBonus;
    public int difficulty, delay, bonusPool;
    public boolean cleared = false;
    public int[] lifeTypes = new int[3];
    public int[] areaWidths = new int[4];
    public int[] areaHeights = new int[4];

    // Worked out and counted while a level is played
    public int scoreMultiplier, levelScore, timeLeft;
    public int hits, misses, catches, total, bounces, deflections;


    public LevelData( GameplayCanvas s_gameplay ) {
    }
}
