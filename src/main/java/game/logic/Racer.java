/*
 * Holds a racer's profile fields and a shared cache of all racers parsed from the /racer.txt
 * resource. Player2 extends it with money and team data. The cache is built on the first
 * loadRacers call and reused until clearCache.
 */
package game.logic;

import pelnetor.tools.TaggedData;

public class Racer {
    private static game.logic.Racer[] cache;

    public int id;
    public int unusedIndex;
    public String name;
    public int avatar;
    public int licence = 1;
    public int salary;
    public int age;
    public int money;
    public String skills;
    public int reputation;
    public int rank;
    public int points;

    private void setFields(int id, String name, int avatar, int age, int region, int licence, int salary, String skills, int reputation) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.age = age;
        this.licence = licence;
        this.salary = salary;
        this.skills = skills;
        this.reputation = reputation;
    }

    /**
     * Later calls return the same array, so a change to one racer is seen by every caller. Entries
     * are read in file order until an id tag is missing or not positive, and age defaults to 20.
     */
    public static final game.logic.Racer[] loadRacers() {
        if (cache == null) {
            java.util.Vector v = new java.util.Vector();
            TaggedData data = new TaggedData();
            byte[] _data = pelnetor.io.ResourceStore.readResource("/racer.txt");
            data.load(_data);
            int count = 0;
            int id = data.getTagInt("id", 0, 0);
            game.logic.Racer racer;
            try {
                while (id > 0) {
                    racer = new game.logic.Racer();
                    racer.setFields(data.getTagInt("id", 0, count),
                            data.getTagContent("name", count),
                            data.getTagInt("avatar", 0, count),
                            data.getTagInt("age", 20, count),
                            data.getTagInt("region", 0, count),
                            data.getTagInt("licence", 0, count),
                            data.getTagInt("salary", 0, count),
                            data.getTagContent("skills", count),
                            data.getTagInt("reputation", 0, count));
                    v.addElement(racer);
                    count++;
                    id = data.getTagInt("id", 0, count);
                }
            } catch (Exception e) {
            }
            // count only grows after an entry is added, so if an exception stops the loop the
            // array still matches the vector.
            cache = new game.logic.Racer[count];
            for (int i = 0; i < count; i++) {
                cache[i] = (game.logic.Racer) v.elementAt(i);
            }
        }
        return cache;
    }

    /**
     * Forces the next loadRacers call to re-read the resource.
     */
    public static final void clearCache() {
        cache = null;
    }
}
