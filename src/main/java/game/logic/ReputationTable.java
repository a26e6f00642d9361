/*
 * Holds the ascending reputation thresholds that Player2.load counts to set the licence level.
 */
package game.logic;

public final class ReputationTable {

    /**
     * Must stay ascending, since the count stops at the first threshold not reached; for example,
     * 6000 reputation gives licence 3.
     */
    public static final int[] reputationThresholds = {0, 600, 6000, 60000};

    static {
        int[][] sponsorTable = {
                {
                        800000, 700000, 600000, 500000, 400000, 300000,
                                600000, 500000, 400000, 300000, 200000, 200000,
                                        400000, 300000, 200000, 100000, 100000, 100000,
                                                200000
                },
                {
                        0, 4, 3, 2, 1, 0,
                                1, 2, 1, 0, 4, 3,
                                        2, 1, 0, 4, 3, 2,
                                                3
                },};
        String[] sponsors =
                {"Motor Co", "International Tire Co", "Soft Drink Co", "United Oil Co", "Computer Co"};
    }
}
