/*
 * Reads teams from tagged data, either one block through the constructor or a list through
 * parseAll; createDefaults parses the bundled /team.txt. sortTeams returns a copy of an array
 * ordered by rank, money or skill and leaves the input order untouched.
 */
package game.logic;

public final class Team {
    public int id;
    public String name;
    public int level;
    public int region;
    public int car;
    public int money;
    public int skill;
    public int rank;
    public short points;
    public short prize;
    public short group;

    public Team() {
    }

    /**
     * Reads only the first entry of ds; missing number tags default to 0.
     */
    public Team(byte[] ds) {
        load(ds);
    }
    private void load(byte[] ds) {
        pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
        data.load(ds);
        setFields(data.getTagInt("id", 0, 0),
                data.getTagContent("name", 0),
                data.getTagInt("level", 0, 0),
                data.getTagInt("region", 0, 0),
                data.getTagInt("car", 0, 0),
                data.getTagInt("money", 0, 0));
    }

    private void setFields(int id, String name, int level, int region, int car, int money) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.region = region;
        this.car = car;
        this.money = money;
    }

    public static final Team[] createDefaults() {
        byte[] ds = pelnetor.io.ResourceStore.readResource("/team.txt");
        return parseAll(ds);
    }

    /**
     * Reads entries in order until an id tag is missing or not positive. An exception also ends
     * the list and keeps the teams already parsed.
     */
    public static final Team[] parseAll(byte[] ds) {
        java.util.Vector v = new java.util.Vector();
        pelnetor.tools.TaggedData data = new pelnetor.tools.TaggedData();
        data.load(ds);
        int count = 0;
        int id = data.getTagInt("id", 0, 0);
        Team team;
        try {
            while (id > 0) {
                team = new Team();
                team.setFields(id,
                        data.getTagContent("name", count),
                        data.getTagInt("level", 0, count),
                        data.getTagInt("region", 0, count),
                        data.getTagInt("car", 0, count),
                        data.getTagInt("money", 0, count));
                v.addElement(team);
                count++;
                id = data.getTagInt("id", 0, count);
            }
        } catch (Exception e) {
        }
        Team[] teams = new Team[count];
        for (int i = 0; i < count; i++) {
            teams[i] = (Team) v.elementAt(i);
        }

        return teams;
    }

    /**
     * Sorts a shallow copy in descending order, so the Team objects themselves are shared with the
     * input. Property 0 compares rank, 1 money and 2 skill; any other value leaves the copy in
     * input order.
     */
    public static final Team[] sortTeams(Team[] oldTeams, byte property) {
        Team[] teams = new Team[oldTeams.length];
        System.arraycopy(oldTeams, 0, teams, 0, oldTeams.length);

        Team team = null;
        int swap;
        Team t;
        for (int i = 0; i < teams.length - 1; i++) {
            // Each new element moves left through adjacent swaps while its left neighbour is
            // smaller. Ranks 1, 3, 2 become 3, 1, 2 and then 3, 2, 1. Equal values never swap, so
            // ties keep their input order.
            for (int j = i; j >= 0; j--) {
                swap = 0;
                switch (property) {
                    case 0:
                        swap = teams[j].rank < teams[j + 1].rank ? 1 : 0;
                        break;
                    case 1:
                        swap = teams[j].money < teams[j + 1].money ? 1 : 0;
                        break;
                    case 2:
                        swap = teams[j].skill < teams[j + 1].skill ? 1 : 0;
                        break;
                }
                if (swap != 0) {
                    t = teams[j];
                    teams[j] = teams[j + 1];
                    teams[j + 1] = t;
                }
            }
        }

        return teams;
    }
}
