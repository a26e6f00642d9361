/*
 * Keeps the single player profile, created when the class loads, and fills it from save data. load
 * derives the licence from reputation and parses the team block. For the player's own team it also
 * parses the car list. It then points team at the matching shared entry in SaveData, so both see
 * the same object.
 */
package game.logic;

public final class Player2 extends Racer {
    public static String defaultName = "Player";
    public static String defaultRegion = "UK";
    public Team team;
    public Racer driver;
    public int[] carIds;
    public boolean hasTeam;
    public int startMoney;
    public String region;
    private static Player2 instance = new Player2();

    private Player2() {
        name = defaultName;
        region = defaultRegion;
        reset();
    }

    public static final Player2 getInstance() {
        return instance;
    }

    /**
     * Leaves name and region alone, so a reset keeps the player's identity while clearing
     * progress.
     */
    public final void reset() {
        driver = new Racer();
        licence = 1;
        team = null;
        hasTeam = false;
        money = 0;
        reputation = 0;
    }

    public final void load(byte[] ds) {
        pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
        data.load(ds);
        name = data.getTagContent("name", 0);
        avatar = data.getTagInt("avatar", 0, 0);
        region = data.getTagContent("region", 0);
        salary = data.getTagInt("salary", 0, 0);
        money = data.getTagInt("money", 0, 0);
        reputation = data.getTagInt("reputation", 0, 0);
        // Licence counts the thresholds reached in order. Reputation 700 passes 0 and 600 but not
        // 6000, so licence is 2; 60000 or more gives 4, and a negative value gives 0.
        licence = 0;
        for (int i = 0; i < ReputationTable.reputationThresholds.length; i++) {
            if (ReputationTable.reputationThresholds[i] <= reputation) {
                licence++;
            } else {
                break;
            }
        }
        this.team = new Team(data.getTagBytes("team", 0));
        // team id 0 is the player's own team, stored with the save data
        if (this.team.id == 0) {
            this.hasTeam = true;
            String[] strCars = pelnetor.tools.StringUtils.split(data.getTagContent("car", 0), ',');
            this.carIds = new int[strCars.length];
            for (int i = 0; i < this.carIds.length; i++) {
                // Empty pieces of the car list leave that slot at 0.
                if (strCars[i] != null && strCars[i].length() > 0) {
                    this.carIds[i] = Integer.parseInt(strCars[i]);
                }
            }

            SaveData.getInstance().teams[0].car = this.team.car;
            SaveData.getInstance().teams[0].name = this.team.name;
            SaveData.getInstance().teams[0].level = this.team.level;
            SaveData.getInstance().teams[0].region = this.team.region;
        }
        // Team ids index SaveData teams directly, so an id outside that array throws. After this,
        // edits to team change the shared entry.
        this.team = SaveData.getInstance().teams[this.team.id];
        driver.name = this.name;
    }
}
